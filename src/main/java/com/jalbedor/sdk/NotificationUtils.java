/*
 * Keeps notification and download bookkeeping in the app's default SharedPreferences: the last
 * notification request time, the last install-list upload time, a sync interval, a download start
 * time, the last task type and a semicolon-separated list of package names to check. Each writer
 * uses commit, so the save is written synchronously before it returns.
 * checkShouldRequestNotification compares the stored request time against the stored interval to
 * decide whether a request is due. The list helpers skip names already present and drop the oldest
 * name once ten are stored. Two further helpers test for or delete a named file in the download
 * folder from Utils.
 */
package com.jalbedor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * 通知及下载相关的本地存储工具
 * 
 */
public class NotificationUtils {

	public static final String NOTIFICATION_TIME_KEY = "notification_time";
	public static final String ASYNC_AFTER_TIME_KEY = "async_after_time";
	public static final String LASTUPLOADINSTALLLIST_KEY = "lastuploadinstall";
	public static long SDLASTDT = 0;

	static final String DOWNLOAD_START_TIME_KEY = "download_starttime";

	static final String CHECK_PKG_LIST_KEY = "checkpkglist_key";

	/**
	 * 保存通知请求的时间戳
	 * 
	 * @param timeStamp
	 * @param context
	 */
	public static void saveNotificationRequestTimeStamp(long timeStamp, Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(NOTIFICATION_TIME_KEY, timeStamp);
		editor.commit();
	}

	/**
	 * 获取通知请求的时间戳
	 * 
	 * @param context
	 */
	public static long getNotificationRequestTimeStamp(Context context) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// -1 means never saved, so for any millisecond clock time checkShouldRequestNotification
		// treats a request as due.
		return prefs.getLong(NOTIFICATION_TIME_KEY, -1L);
	}

	/**
	 * 存取最近一次上传安装列表的时间戳
	 * 
	 * @param timeStamp
	 * @param context
	 */
	public static void saveLastUploadInstallList(long timeStamp, Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(LASTUPLOADINSTALLLIST_KEY, timeStamp);
		editor.commit();
	}

	/**
	 * 获取最近一次上传安装列表的时间戳
	 * 
	 * @param context
	 */
	public static long getLastUploadInstallList(Context context) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getLong(LASTUPLOADINSTALLLIST_KEY, -1L);
	}

	/**
	 * 保存同步间隔
	 * 
	 * @param timeStamp
	 * @param context
	 */
	public static void saveSyncAterTimeStamp(long timeStamp, Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(ASYNC_AFTER_TIME_KEY, timeStamp);
		editor.commit();
	}

	/**
	 * 获取同步间隔
	 * 
	 * @param context
	 */
	public static long getSyncAterTimeStamp(Context context) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to 60000 when no interval has been saved; it is compared directly against a
		// difference of times, so both must use the same unit.
		return prefs.getLong(ASYNC_AFTER_TIME_KEY, 60000L);
	}

	/**
	 * 获取下载开始时间
	 * 
	 * @param context
	 */
	public static long getDownStartTime(Context context) {
		// Any preferences failure is reported as -1, the same as never saved.
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			return prefs.getLong(DOWNLOAD_START_TIME_KEY, -1L);
		} catch (Exception e) {
		}
		return -1L;
	}

	/**
	 * 保存下载开始时间
	 * 
	 * @param timeStamp
	 * @param context
	 */
	public static void saveDownloadStartTime(long timeStamp, Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(DOWNLOAD_START_TIME_KEY, timeStamp);
		editor.commit();
	}

	/**
	 * 获取最近一次执行的任务
	 * 
	 * @param context
	 */
	public static String getLastTaskType(Context context) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// "0" is returned both when nothing is stored and on failure.
			return prefs.getString("lasttasktype", "0");
		} catch (Exception e) {
		}
		return "0";
	}

	/**
	 * 保存最近一次执行的任务
	 * 
	 * @param tasktype
	 * @param context
	 */
	public static void saveLastTaskType(String tasktype, Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("lasttasktype", tasktype);
		editor.commit();
	}

	/**
	 * 保存包名
	 * 
	 * @param pkgName
	 * @param context
	 */
	public static void saveCheckPkgList(String pkgName, Context context) {
		try {
			String existCheckPkgListStr = getCheckPkgListString(context);
			// Wrapping both sides in semicolons matches whole names only: with the list a;bc,
			// adding b finds no ;b; and b is appended.
			if ((";" + existCheckPkgListStr + ";").contains(";" + pkgName + ";")) {
				return;
			} else {
				String[] existList = getCheckPkgList(existCheckPkgListStr);
				StringBuffer sb = new StringBuffer();
				// At ten or more stored names the first, oldest entry is skipped, so ten names
				// plus a new one stay at ten, with the new name last and no trailing semicolon.
				int startIndex = existList.length >= 10 ? 1 : 0;
				for (int i = startIndex; i <= existList.length - 1; i++) {
					sb.append(existList[i]);
					sb.append(";");
				}
				sb.append(pkgName);

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(CHECK_PKG_LIST_KEY, sb.toString());
				editor.commit();
			}

		} catch (Exception e) {
		}
	}

	/**
	 * 从检测列表中移除指定包名
	 * 
	 * @param pkgName
	 * @param context
	 */
	public static void removeInstalledPkgName(String pkgName, Context context) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String existCheckPkgListStr = prefs.getString(CHECK_PKG_LIST_KEY, "");
			// Wrapping lets the first and last names match too; substring(1) drops only the added
			// leading semicolon, so removing a from a;b gives b; and removing b gives a;.
			existCheckPkgListStr = (";" + existCheckPkgListStr + ";").replace(";" + pkgName + ";", ";").substring(1);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(CHECK_PKG_LIST_KEY, existCheckPkgListStr);
			editor.commit();
		} catch (Exception e) {
		}
	}

	/**
	 * 获取需要检测的列表字符串
	 * 
	 * @param context
	 */
	public static String getCheckPkgListString(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(CHECK_PKG_LIST_KEY, "");
	}

	/**
	 * 获取需要检测的列表
	 * 
	 * @param existCheckPkgListStr
	 */
	public static String[] getCheckPkgList(String existCheckPkgListStr) {
		try {
			// Blank text gives an empty array rather than one empty name; split discards trailing
			// empty pieces, so a trailing semicolon adds no entry.
			return existCheckPkgListStr.trim().length() == 0 ? new String[0] : existCheckPkgListStr.split(";");
		} catch (Exception e) {
			return new String[0];
		}
	}

	/**
	 * 距上次请求通知的间隔是否满足要求
	 * 
	 * @param mContext
	 * @param currentTime
	 * @return
	 */
	public static boolean checkShouldRequestNotification(Context mContext, long currentTime) {
		// Due once the stored interval has passed since the stored request time, e.g. a saved time
		// of 1000 and an interval of 60000 give true from 61000 on.
		return (currentTime - NotificationUtils.getNotificationRequestTimeStamp(mContext)) >= NotificationUtils
				.getSyncAterTimeStamp(mContext)
				? true : false;

	}

	/**
	 * 判断指定文件是否在下载目录中
	 * 
	 * @param fileName
	 * @param context
	 * @return
	 */
	public static boolean isHavePkgInSD(String fileName, Context context) {
		// The folder string is joined directly to fileName, so it has to end with a separator for
		// the path to fall inside the folder.
		File file = new File(Utils.getDownloadFolder(context, true) + fileName);
		if (file.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * 删除下载目录中的指定文件
	 * 
	 * @param fileName
	 * @param context
	 */
	public static void removePkgInSD(String fileName, Context context) {
		try {
			File file = new File(Utils.getDownloadFolder(context, true) + fileName);
			if (file.exists()) {
				// The result of delete is ignored and errors are swallowed, so the caller is not
				// told whether the file is gone.
				file.delete();
			}
		} catch (Exception e) {
		}

	}
}
