/*
 * Plain public holder for one splash ad's ids, target url, action, local picture path and report
 * urls.
 */
package com.jalbedor.sdk;

public class SplashADInfo {

	public String publisherId;
	public String lid;
	public String fullScreenId;
	public String url;
	public String action;

	public String picLocalPath;
	public String displayreporturl;
	public String clickreporturl;

	/**
	 * These are static, so one value is shared by every instance rather than kept per ad.
	 */
	public static String downloadstart;
	public static String downloadcomplete;
	public static String installstart;
	public static String installcomplete;
	public static String open;
	public static String deeplink;

	public static String dplink;
	
}
