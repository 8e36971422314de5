/*
 * Plain holder of public, mutable string fields for one splash ad, with no methods, defaults
 * beyond null, or checks; callers set and read fields directly.
 */
package com.jalbedor.sdk;

public class SplashADInfo {
	public String lid;
	public String url;
	public String picLocalPath;
	public String clickreporturl;
	public String displayreporturl;
	public String action;
	public String downloadstart;
	public String downloadcomplete;
	public String installstart;
	public String installcomplete;
	public String dplink;
	public String deeplink;
	public String open;
	public String publisherId;
	public String fullScreenId;
}
