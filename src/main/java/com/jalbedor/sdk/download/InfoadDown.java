package com.jalbedor.sdk.download;

/**
 * 下载安装上报的共享状态
 */
public class InfoadDown {
	/**
	 * Fields start as null. ToolsUtils.doApk calls equals on the is* strings, so an unset one
	 * throws there and that kind is skipped.
	 */
	public static String link;
	public static String installstart;
	public static String downloadcomplete1;
	public static String installstart1;
	public static String installcomplete1;
	public static String isSplash;
	public static String isinfo;
	public static String ispopad;
	public static String isbanner;
	public static boolean is_Splash2;
	public static boolean is_info2;
	public static boolean is_popad2;
	public static boolean is_banner2;
}
