package com.jalbedor.sdk;

/**
 * The SDK's logger over android.util.Log, behind LogUtils' switches.
 */
public class Log {

	/**
	 * Overloads without a tag log under LogUtils.ADTAG. Output is still gated by the LogUtils
	 * level flags.
	 */
	public static void d(String log) {
		LogUtils.d(LogUtils.ADTAG, log);
	}

	public static void d(String tag, String log) {
		LogUtils.d(tag, log);
	}

	public static void i(String tag, String log) {
		LogUtils.i(tag, log);
	}

	public static void w(String tag, String log) {
		LogUtils.w(tag, log);
	}

	public static void e(String log) {
		LogUtils.e(LogUtils.ADTAG, log);
	}

	public static void e(String tag, String log) {
		LogUtils.e(tag, log);
	}
}
