/*
 * Helpers that save and read strings in SharedPreferences, either in the fixed file "snmi" or in a
 * file named by the caller; FileDownLoadUtils uses download ids as those file names. Also saves
 * and loads bitmaps at file paths, and sends install-start reports for each ad type. Those reports
 * use URL lists split on "～" from static fields of SplashADInfo, InfoadDown and PopAdObject, and
 * each type is sent once while its InfoadDown flag stays false.
 */
package com.jalbedor.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalbedor.sdk.LogUtils;
import com.jalbedor.sdk.PopAdObject;
import com.jalbedor.sdk.SplashADInfo;
import com.jalbedor.sdk.download.InfoadDown;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ToolsUtils {
	/**
	 * 数据存储
	 * 
	 * @param key
	 * @param value
	 */
	public static void saveString(Context con, String key, String value) {
		try {
			SharedPreferences sp = con.getSharedPreferences("snmi", con.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(key, value);
			editor.commit();
		} catch (Exception ex) {

		}
	}

	/**
	 * 数据读取
	 * 
	 * @param key
	 * @return
	 */
	public static String getString(Context con,String key,String parameter) {
		// parameter is the value returned when key is absent from "snmi".
		SharedPreferences sp = con.getSharedPreferences("snmi", con.MODE_PRIVATE);
		return sp.getString(key, parameter);
	}

	// 保存图片
	public static void saveImg(String pathName, Bitmap bit) {
		System.out.println("加载图片");

		File file = new File(pathName);
		try {
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so the quality value of 100 has no effect.
			bit.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 判断文件是否存在
	public static boolean imgExist(String pathName) {
		try {
			File file = new File(pathName);
			if (file.exists()) {
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns null when the file is missing or cannot be read. After decoding, the file is
	 * deleted, so a second call for the same path returns null.
	 */
	public static Bitmap getImg(String pathName) {
		try {

			File file = new File(pathName);
			System.out.println("file.exists()" + file.exists());
			if (!file.exists()) {
				return null;
			} else {
				FileInputStream fis = new FileInputStream(file);
				Bitmap bit = BitmapFactory.decodeStream(fis);
				fis.close();
				if (file.isFile() && file.exists())
					file.delete();
				return bit;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * 获取当前时间戳
	 * 
	 * @return long型
	 */
	public static long getCurrentTime() {
		long l = System.currentTimeMillis();
		return l;
	}

	/**
	 * 把数据存在本地中。 数据归档
	 * 
	 * @param file
	 *            文件名称
	 * @param key
	 *            键
	 * @param value
	 *            值
	 */
	public static void archiveData(Context context, String file, String key, String value) {
		SharedPreferences preferences = context.getSharedPreferences(file, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * 存在本地的数据，并带出来。数据反归档。
	 * 
	 * @param file
	 *            文件名称
	 * @param key
	 *            键
	 * @param defValue
	 *            若没值就默认
	 */
	public static String unarchiveData(Context context, String file, String key, String defValue) {
		SharedPreferences preferences = context.getSharedPreferences(file, Context.MODE_PRIVATE);
		return preferences.getString(key, defValue);
	}

	/**
	 * Sends install-start reports on a new thread and returns without waiting. Each ad type has
	 * its own try, so a null marker string or a failed request skips only that type. Each flag is
	 * cleared before sending, so a type reports once until something sets its flag again. data is
	 * passed as the third argument of each report request.
	 */
	public static void doApk(final Context context, String url, final String data) {
		try {
			File apkFile = new File(url);
			System.out.println("安装开始-------->"+SplashADInfo.installstart);
			Thread t2=new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						// 开屏广告安装开始上报
						if (InfoadDown.isSplash.equals("splash")&&InfoadDown.is_Splash2) {
							InfoadDown.is_Splash2 = false;
							String splttime2[] = SplashADInfo.installstart.split("～");
							for (int i = 0; i < splttime2.length; i++) {
								LogUtils.sendReportHttpRequest(context, splttime2[i], data);
								System.out.println("++++++安装开始SplashADInfo.installstart++++++" + splttime2[i]);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						// 信息流广告安装开始上报
						if (InfoadDown.isinfo.equals("info")&&InfoadDown.is_info2) {
							InfoadDown.is_info2 = false;
							// InfoadDown.installstart is the "～"-joined list stored by the info
							// branch of FileDownLoadUtils.
							String splttime3[] = InfoadDown.installstart.split("～");
							for (int j = 0; j < splttime3.length; j++) {
								LogUtils.sendReportHttpRequest(context, splttime3[j], data);
								System.out.println("++++++安装开始InfoadDown.installstart++++++" + splttime3[j]);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						// 弹窗安装开始上报
						if (InfoadDown.ispopad.equals("popad")&&InfoadDown.is_popad2) {
							InfoadDown.is_popad2 = false;
							// Popup URLs come from PopAdObject.installstart1.
							String splttime4[] = PopAdObject.installstart1.split("～");
							for (int j = 0; j < splttime4.length; j++) {
								LogUtils.sendReportHttpRequest(context, splttime4[j],data);
								System.out.println("++++++安装开始PopAdObject.installstart++++++" + splttime4[j]);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						// Banner
						if (InfoadDown.isbanner.equals("banner")&&InfoadDown.is_banner2) {
							InfoadDown.is_banner2 = false;
							// InfoadDown.installstart1 is filled by the banner branch of
							// FileDownLoadUtils.
							String splttime6[] = InfoadDown.installstart1.split("～");
							for (int t = 0; t < splttime6.length; t++) {
								LogUtils.sendReportHttpRequest(context, splttime6[t],data);
								System.out.println("++++++安装开始AdResponse.installstart++++++" + splttime6[t]);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			t2.start();
			System.out.println("准备安装-------->");
		} catch (Exception e) {
		}
	}
	
	/**
	 * 获取创建的文件的包名
	 * @param context
	 * @param apkPath
	 *            文件绝对路径
	 * @return 包名
	 */
	public static String getDownLoadPackageName(Context context, String apkPath) {
		// Returns an empty string when the archive cannot be parsed or an exception occurs.
		String packageName = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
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
