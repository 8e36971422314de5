package com.jalbedor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import java.io.File;

public class NotificationUtils {
	public static final String NOTIFICATION_TIME_KEY = "notification_time";
	public static final String ASYNC_AFTER_TIME_KEY = "async_after_time";
	public static final String LASTUPLOADINSTALLLIST_KEY = "lastuploadinstall";
	
	public static long SDLASTDT = 0;
	
	final static String SDOWNLOADSTARTTIME = "download_starttime";
	
	final static String CHECKPKGLIST_KEY = "checkpkglist_key";
	
	public static void saveNotificationRequestTimeStamp(long time,Context context)
	{
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor editor = sp.edit();
		editor.putLong(NOTIFICATION_TIME_KEY, time);
		editor.commit();
	}
	
	public static long getNotificationRequestTimeStamp(Context context)
	{
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		long time = sp.getLong(NOTIFICATION_TIME_KEY,-1);
		return time;
	}
	
	public static void saveLastUploadInstallList(long time,Context context)
	{
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor editor = sp.edit();
		editor.putLong(LASTUPLOADINSTALLLIST_KEY, time);
		editor.commit();
	}
	
	public static long getLastUploadInstallList(Context context)
	{
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		long time = sp.getLong(LASTUPLOADINSTALLLIST_KEY,-1);
		return time;
	}
	
	public static void saveSyncAterTimeStamp(long time,Context context)
	{
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor editor = sp.edit();
		editor.putLong(ASYNC_AFTER_TIME_KEY, time);
		editor.commit();
	}
	
	public static long getSyncAterTimeStamp(Context context)
	{
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The default interval is 60000 ms (one minute) when none has been saved.
		long time = sp.getLong(ASYNC_AFTER_TIME_KEY,1000 * 60);
		return time;
	}
	
	/**
	 * Returns -1 both when nothing is stored and when reading fails.
	 */
	public static long getDownStartTime(Context context)
	{
		try {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(context);
			long downloadStart = sp.getLong(SDOWNLOADSTARTTIME,
					-1);
			return downloadStart;
		} catch (Exception exp) {
			return -1;
		}
		
	}
	
	public static void saveDownloadStartTime(long downloadStartTime, Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = sp.edit();
		editor.putLong(SDOWNLOADSTARTTIME, downloadStartTime);
		editor.commit();
	}
	
	public static String getLastTaskType(Context context)
	{
		try {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(context);
			String taskType = sp.getString("lasttasktype",
					"0");
			return taskType;
		} catch (Exception exp) {
			return "0";
		}		
	}
	
	public static void saveLastTaskType(String taskType, Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = sp.edit();
		editor.putString("lasttasktype", taskType);
		editor.commit();		
	}
	
	/**
	 * Appends pkgName to a ';'-separated list that keeps at most 10 entries; any failure is
	 * swallowed and the stored list stays unchanged.
	 */
	public static void saveCheckPkgList(String pkgName, Context context)
	{
		try {
			String checkPkgListString = getCheckPkgListString(context);
			// Whole entries are compared, so a name contained inside a longer stored name is
			// still added.
			if ((";" + checkPkgListString + ";").contains(";" + pkgName + ";")) {
				return;
			}
			String[] chkPkgList = getCheckPkgList(checkPkgListString);
			StringBuffer buffer = new StringBuffer();
			int startIndex = -1;
			// With 10 or more entries the first, oldest one is dropped, so a full list of 10
			// becomes 9 old names plus the new one.
			if (chkPkgList.length >= 10) {
				startIndex = 1;
			} else {
				startIndex = 0;
			}
			for (int index = startIndex; index <= chkPkgList.length - 1; index++) {
				buffer.append(chkPkgList[index]);
				buffer.append(";");
			}
			buffer.append(pkgName);
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			Editor editor = sp.edit();
			editor.putString(CHECKPKGLIST_KEY, buffer.toString());
			editor.commit();
		} catch (Exception exp) {
			
		}
	}
	
	public static void removeInstalledPkgName(String pkgName, Context context)
	{
		try {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(context);
			String checkPkgList = sp.getString(CHECKPKGLIST_KEY, "");
			// The list is padded with ';' so that only a whole entry is removed; the leading ';'
			// is cut off again.
			String checkPkgListReplaced = (";" + checkPkgList + ";").replace(";" + pkgName + ";", ";").substring(1);
			
			Editor editor = sp.edit();
			editor.putString(CHECKPKGLIST_KEY, checkPkgListReplaced);
			editor.commit();
		} catch (Exception exp) {
			
		}		
	}
	
	public static String getCheckPkgListString(Context context)
	{
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		String checkPkgList = sp.getString(CHECKPKGLIST_KEY, "");
		return checkPkgList;
	}
	
	/**
	 * Blank or whitespace-only input gives an empty array rather than a one-element array holding
	 * "".
	 */
	public static String[] getCheckPkgList(String checkListString)
	{
		try {
			if (checkListString.trim().length() == 0) {
				return new String[0];
			}
			return checkListString.split(";");
		} catch (Exception exp) {
			return new String[0];
		}
	}
	
	/**
	 * True when at least the stored interval has passed since the last request. With nothing
	 * stored, lastTime is -1, so any time of 0 or more passes against the 60000 ms default.
	 */
	public static boolean checkShouldRequestNotification(Context context, long time)
	{
		boolean result = false;
		long lastTime = getNotificationRequestTimeStamp(context);
		long asyncAfterTime = getSyncAterTimeStamp(context);
		if ((time - lastTime)>=asyncAfterTime) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}
	
	/**
	 * The file name is appended straight onto the download folder path, so that path must already
	 * end with a separator.
	 */
	public static boolean isHavePkgInSD(String fileName, Context context)
	{
		File filePathExist = new File(Util.getDownloadFolder(context, true)
				+ fileName);
		if (filePathExist.exists()) {
			return true;
		}
		return false;
	}
	
	public static void removePkgInSD(String fileName, Context context)
	{
		try {
			File filePathExist = new File(Util.getDownloadFolder(context, true)
					+ fileName);
			if (filePathExist.exists()) {
				filePathExist.delete();
			}
		} catch (Exception exp) {
			
		}		
	}
}
