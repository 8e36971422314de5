/*
 * Static helpers for storage, images and install reporting. The archive and unarchive methods each
 * open a private SharedPreferences file named by the caller and write or read one typed key, with
 * commits written synchronously. The receivers and FileDownLoadUtils use them as a key-value store
 * keyed by download id or package name, while saveString and getString always use the file "snmi".
 * doApk reports install-start URLs on a background thread, guided by InfoadDown's type markers and
 * one-shot flags.
 */
package com.jalbedor.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalbedor.sdk.Ad;
import com.jalbedor.sdk.LogUtils;
import com.jalbedor.sdk.PopAd;
import com.jalbedor.sdk.bean.PopAdObject;
import com.jalbedor.sdk.download.InfoadDown;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ToolsUtils {

	/**
	 * Any failure while saving is swallowed, so the caller cannot tell whether the value was
	 * written.
	 */
	public static void saveString(Context context,String key,String value){

		try {

			SharedPreferences preferences = context.getSharedPreferences("snmi",Context.MODE_PRIVATE) ;
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(key, value);
			editor.commit();

		} catch (Exception e) {

		}

	}

	public static String getString(Context context,String key,String defaultValue){

		SharedPreferences preferences = context.getSharedPreferences("snmi",Context.MODE_PRIVATE) ;
		return preferences.getString(key, defaultValue);
	}
	
	/**
	 * Writes the bitmap as PNG, where the quality argument of 100 has no effect; failures are only
	 * printed.
	 */
	public static void saveImg(String path,Bitmap bitmap){

		System.out.println("加载图片");

		File f = new File(path);
		
		try {
			FileOutputStream out = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true for anything at the path, directory included, and false if the check throws.
	 */
	public static boolean imgExist(String path){

		boolean exists = false;

		try {
			File f = new File(path);
			if (f.exists()) {

				exists = true;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return exists;
	}
	
	/**
	 * Deletes the file after decoding, so a second call for the same path returns null. A file
	 * that fails to decode is still deleted and gives null.
	 */
	public static Bitmap getImg(String path){
		
		Bitmap bitmap = null;

		try {

			File file = new File(path);
			System.out.println("file.exists()" + file.exists());
			if (file.exists()) {

				FileInputStream fis = new FileInputStream(file);
				bitmap = BitmapFactory.decodeStream(fis);
				fis.close();
				
				// The isFile check keeps a directory at the path from being deleted.
				if (file.isFile() && file.exists()) {
					file.delete();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bitmap;
	}


	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Each distinct fileName creates its own preferences file, so every download id and package
	 * name gets a separate file.
	 */
	public static void archiveData(Context context, String fileName,
								   String key, String value) {

		SharedPreferences preferences = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();

	}

	/**
	 * Returns defaultValue when the key is absent; SharedPreferences throws if the key holds a
	 * non-string value.
	 */
	public static String unarchiveData(Context context, String fileName,
									   String key, String defaultValue) {

		SharedPreferences preferences = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);

		return preferences.getString(key, defaultValue);

	}

	public static void archiveInt(Context context, String fileName,
								  String key, int value) {

		SharedPreferences preferences = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();

	}

	public static int unarchiveInt(Context context, String fileName,
								   String key, int defaultValue) {

		SharedPreferences preferences = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);

		return preferences.getInt(key, defaultValue);
	}

	public static void archiveLong(Context context, String fileName,
								   String key, long value) {

		SharedPreferences preferences = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(key, value);
		editor.commit();

	}

	public static long unarchiveLong(Context context, String fileName,
									 String key, long defaultValue) {

		SharedPreferences preferences = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);

		return preferences.getLong(key, defaultValue);
	}

	public static void archiveBoolean(Context context, String fileName,
									  String key, boolean value) {

		SharedPreferences preferences = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();

	}

	public static boolean unarchiveBoolean(Context context, String fileName,
										   String key, boolean defaultValue) {

		SharedPreferences preferences = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);

		return preferences.getBoolean(key, defaultValue);
	}

	/**
	 * Removes only the key; the preferences file and its other keys remain.
	 */
	public static void clearData(Context context, String fileName, String key) {

		SharedPreferences preferences = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = preferences.edit();

		editor.remove(key);

		editor.commit();

	}
	
	/**
	 * For each ad type whose InfoadDown marker matches and whose one-shot flag is set, it clears
	 * the flag and sends each "～"-separated install-start URL tagged with id. Each type has its
	 * own try block, so one failure does not stop the others.
	 */
	public static void doApk(final Context context, String name,final String id){
		
		try {
			File file = new File(name);
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					try {
						// The flag is cleared before sending, so a second call reports nothing
						// until the flag is set again.
						if (InfoadDown.isSplash.equals("splash")&&InfoadDown.is_Splash2) {
							InfoadDown.is_Splash2=false;

							// Splash URLs come from the full-screen pop ad returned by
							// Ad.getPopAd.
							String[] installurl = Ad.getPopAd(context, PopAd.PopAdType.FullScreen).installstart.split("～");
							
							for (int i = 0; i < installurl.length; i++) {
								
								LogUtils.sendReportHttpRequest(context, installurl[i],id);
								
								System.out.println("++++++安装开始SplashADInfo.installstart++++++"+installurl[i]);
							}
							
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					
					try {
				if (InfoadDown.isinfo.equals("info")&&InfoadDown.is_info2) {
						InfoadDown.is_info2=false;
							
						String[] installurl = InfoadDown.installstart.split("～");
						
						for (int i = 0; i < installurl.length; i++) {
							
							LogUtils.sendReportHttpRequest(context, installurl[i], id);
							
							System.out.println("++++++安装开始InfoadDown.installstart++++++"+installurl[i]);
						}
						
				 }
				} catch (Exception e) {
					e.printStackTrace();
				}
					
					try {
				if (InfoadDown.ispopad.equals("popad")&&InfoadDown.is_popad2) {
					InfoadDown.is_popad2=false;
						
						// installstart1 is the static field declared on AdObject, shared by all ad
						// objects.
						String[] installurl=PopAdObject.installstart1.split("～");
		
						for (int i = 0; i < installurl.length; i++) {
												
							LogUtils.sendReportHttpRequest(context, installurl[i], id);
							
							System.out.println("++++++安装开始PopAdObject.installstart++++++"+installurl[i]);
						}
						
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
				
					try {
						if (InfoadDown.isbanner.equals("banner")
								&&InfoadDown.is_banner2) {
							InfoadDown.is_banner2=false;
							
							// Banner URLs come from InfoadDown.installstart1, not from an
							// AdObject.
							String[] installurl=InfoadDown.installstart1.split("～");
							
							for (int i = 0; i < installurl.length; i++) {
												
							LogUtils.sendReportHttpRequest(context, installurl[i], id);
							
							System.out.println("++++++安装开始AdResponse.installstart++++++"+installurl[i]);
						}
							
						}
					} catch (Exception e) {
					  e.printStackTrace();
					}
					
					
					
				}
			}).start();

			System.out.println("准备安装-------->");
		} catch (Exception e) {
		}

	}
	
	 /**
	  * DataDownLoadReceiver uses the returned name to key the install records; an unreadable APK
	  * yields "".
	  */
	 public static String getDownLoadPackageName(Context context, String abspath) {
			String packageName = "";
			try {
				PackageManager pkManager = context.getPackageManager();
				PackageInfo info = pkManager.getPackageArchiveInfo(abspath,PackageManager.GET_ACTIVITIES);
				if (info != null) {
					packageName = info.applicationInfo.packageName;
					System.out.println("***************" + packageName);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return packageName;
		}

}
