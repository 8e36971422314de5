/*
 * Parses a URL to check whether its scheme is exactly "bxptk" and to read its "id" query
 * parameter, returning null when the parameter is absent.
 */
package com.jalbedor.sdk.utils;

import android.net.Uri;

public class QTUtils {

	public static boolean isQT(String url) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		if ("bxptk".equals(scheme)) {
			return true;
		}
		return false;
	}
	
	public static String getChannelId(String url) {
		Uri uri = Uri.parse(url);
		return uri.getQueryParameter("id");
	}
}
