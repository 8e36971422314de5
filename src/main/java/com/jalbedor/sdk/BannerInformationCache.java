package com.jalbedor.sdk;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Banner的本地缓存：下一次请求的间隔（毫秒）
 */
public class BannerInformationCache {

	static final String BANNER_SYNC_AFTER_KEY = "banner_sync_after";

	public static void saveSyncAterTimeStamp(long time, Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(BANNER_SYNC_AFTER_KEY, time).commit();
	}

	public static long getSyncAterTimeStamp(Context context) {
		// Falls back to 60000 ms, one minute, when no interval was saved.
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(BANNER_SYNC_AFTER_KEY, 60000L);
	}
}
