package com.jalbedor.sdk.utils;

import android.net.Uri;

public class QTUtils {

	public static boolean isQT(String tid) {
		Uri uri = Uri.parse(tid);;
		String scheme = uri.getScheme();
		if ("bxptk".equals(scheme)) {
			return true;
		}
		return false;
	}
	
	public static String getChannelId(String tid) {
		Uri uri = Uri.parse(tid);;
		String cid=uri.getQueryParameter("id");
		return cid;
	}
}
