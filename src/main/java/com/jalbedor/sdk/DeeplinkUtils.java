package com.jalbedor.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * 打开deeplink并上报
 */
public class DeeplinkUtils {

	private static final DeeplinkUtils instance = new DeeplinkUtils();

	public static DeeplinkUtils getDeeplinkUtils() {
		return instance;
	}

	public boolean canOpenDeeplink(Context context, String dplink) {
		// True only if an installed activity resolves the link. startActivity throws when nothing
		// handles it.
		return viewIntent(dplink).resolveActivity(context.getPackageManager()) != null;
	}

	public void openDeeplink(Context context, String dplink, String deeplinkReportUrls) {
		context.startActivity(viewIntent(dplink));
		if (!TextUtils.isEmpty(deeplinkReportUrls)) {
			LogUtils.reportDownloadAndInstall(context, deeplinkReportUrls.split("～"));
		}
	}

	private Intent viewIntent(String dplink) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(dplink));
		// NEW_TASK is needed to start an activity from a non-activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
}
