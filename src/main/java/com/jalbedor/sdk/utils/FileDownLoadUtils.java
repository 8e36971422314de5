/*
 * Starts ad APK downloads and opens the system installer. downloadFile either hands the URL to a
 * browser or, on a background thread, calls downloadWithManager. That method enqueues the file
 * with DownloadManager under ContantData.PATH, saves the download id's path and ad kind in shared
 * preferences, and reports download-start URLs. DataDownLoadReceiver later reads those entries and
 * calls doApk to install.
 */
package com.jalbedor.sdk.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.jalbedor.sdk.Ad;
import com.jalbedor.sdk.AdResponse;
import com.jalbedor.sdk.InfoAd;
import com.jalbedor.sdk.LogUtils;
import com.jalbedor.sdk.PopAd;
import com.jalbedor.sdk.Utils;
import com.jalbedor.sdk.bean.AdObject;
import com.jalbedor.sdk.download.ContantData;

import java.io.File;
import java.io.IOException;

@SuppressLint("NewApi")
public class FileDownLoadUtils{

	private Context context;
	/**
	 * Values for downloadMode; any other value makes downloadFile do nothing.
	 */
	public static final int DOWNLOAD_FOR_BROWSER = 0;
	public static final int DOWNLOAD_FOR_ONESELF = 1;//保留使用，目前暂不用该downloadMode
	public static final int DOWNLOAD_BY_MANAGER = 2;
	public static String downloadPath;

	public FileDownLoadUtils(Context context) {
		this.context = context;
	}


	/**
	 * source picks the ad kind: "splash", "interstitial", "banner" or "infoAd". data must be an
	 * AdResponse for "banner" and an InfoAd.InfoItem for "infoAd"; otherwise the cast fails and is
	 * caught, and nothing is downloaded.
	 */
	@SuppressLint("NewApi")
	public void downloadFile(final Context context, final String url,
							 final int downloadMode, final String source,final Object data) {
		Utils.getDefaultUserAgentString(context);
		try {
			switch (downloadMode) {
				case DOWNLOAD_FOR_BROWSER:	// 浏览器工具下载
					try {
						Uri uri = Uri.parse(url);
						Intent browserIntent = new Intent(Intent.ACTION_VIEW,
								uri);
						context.startActivity(browserIntent);

					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case DOWNLOAD_BY_MANAGER:	// 下载管理器


					// The enqueue and reporting run on this thread, so downloadFile returns before
					// the download is queued; a null source throws inside the thread and is caught
					// there.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							try {
								switch (source) {
								case "splash":
									try {
										downloadWithManager(context, url, "splash","");
									} catch (Exception e) {
										e.printStackTrace();
									}
									break;
								case "infoAd":
									try {
										InfoAd.InfoItem infoItem = (InfoAd.InfoItem) data;
										downloadWithManager(context, url, "infoAd",infoItem.pvid);
									} catch (Exception e) {
										e.printStackTrace();
									}
									break;

								case "interstitial":
									try {
										downloadWithManager(context, url, "interstitial","");
									} catch (Exception e) {
										e.printStackTrace();
									}
									break;

								case "banner":
									try {
										AdResponse adResponse = (AdResponse) data;
										downloadWithManager(context, url, "banner",adResponse.getPVID());
									} catch (Exception e) {
										e.printStackTrace();
									}
									break;
								
								default:
									break;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
					
					System.out.println("+++++下载开始+++++");
					break;
				default:
					break;
			}
		} catch (Exception e) {
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@SuppressLint("NewApi")
	private void downloadWithManager(final Context context, final String url, String source,String pvid) {
		
		try {
			String fileName = url.substring(url.lastIndexOf("/") + 1,url.length());
			String path = ContantData.PATH + "/" + fileName;
			File file = new File(path);
			// The file's canonical parent must equal PATH. A URL ending in "/" gives an empty
			// name, the File resolves to PATH itself, its parent differs, and the method returns
			// without downloading.
			if (!isInsideDirectory(new File(ContantData.PATH), file)) {
				return;
			}

			DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

			Uri uri = Uri.parse(url);
			DownloadManager.Request request = new DownloadManager.Request(uri);
			//设置下载路径和文件名
			request.setDestinationUri(Uri.fromFile(file));
			//设置下载文件类型
			request.setMimeType("application/vnd.android.package-archive");

			long reference = downloadManager.enqueue(request);
			System.out.println("id : " + reference);

			// The path is stored in a preference file named by the download id, which
			// DataDownLoadReceiver reads when the download finishes.
			ToolsUtils.archiveData(context, reference + "", "path", path);

			AdObject adObject = null;
			// These kind codes must match the switch in DataDownLoadReceiver.onReceive.
			switch (source) {
				case "splash":
					ToolsUtils.archiveInt(context, "ad" + reference, "adName", 1);
					adObject = Ad.getPopPreAdDownLoadAndInstallData(context, PopAd.PopAdType.FullScreen);
					break;
				case "interstitial":
					ToolsUtils.archiveInt(context, "ad" + reference, "adName", 2);
					adObject = Ad.getPopPreAdDownLoadAndInstallData(context, PopAd.PopAdType.FitSize);
					break;
				case "banner":
					ToolsUtils.archiveInt(context, "ad" + reference, "adName", 3);
					adObject = Ad.getBannerDownLoadAndInstallData(context);
					break;
				case "infoAd":
					ToolsUtils.archiveInt(context, "ad" + reference, "adName", 4);
					// The pvid is stored under the id so the receiver can look up the same info ad
					// later.
					ToolsUtils.archiveData(context, "info_pvid", reference + "", pvid);
					adObject = Ad.getInfoAdDownLoadAndInstallData(context, pvid);
					break;
			}
			if (adObject != null) {
				String[] downloadstart_urls = null;
				String downloadstart = adObject.downloadstart;
				if (!TextUtils.isEmpty(downloadstart)) {

					downloadstart_urls = downloadstart.split("～");

					LogUtils.reportDownloadAndInstall(context, downloadstart_urls);
				}
				System.out.println("+++++下载开始+++++");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Accepts only direct children of dir; canonical paths resolve ".." and links before
	 * comparing.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		File parent = file.getCanonicalFile().getParentFile();
		return parent != null && parent.equals(dir.getCanonicalFile());
	}

	public void doUnRegister() {
	}
	
	/**
	 * Reads the package name from the APK file; it returns "" when the archive cannot be parsed or
	 * read.
	 */
	public String getDownLoadPackageName(Context context, String abspath) {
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

	/**
	 * Runs chmod as a separate process without waiting for it; a failure to start it is only
	 * printed.
	 */
	public static void setPermission(String filePath) {
		String[] command = {"chmod", "755", filePath};
		Runtime runtime = Runtime.getRuntime();
		try {
			runtime.exec(command);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void doApk(Context context, String apkPath,
							 BroadcastReceiver receiver) {
		try {
			File file = new File(apkPath);
			if (file.exists()) {
				setPermission(apkPath);
				Intent i = new Intent(Intent.ACTION_VIEW);
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					String packageName = context.getApplicationInfo().packageName;
					Uri uri = FileProvider.getUriForFile(context, packageName + ".fileprovider", file);
					i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					i.setDataAndType(uri, "application/vnd.android.package-archive");
				}else{
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.setDataAndType(Uri.fromFile(new File(apkPath)),
							"application/vnd.android.package-archive");
				}
				context.startActivity(i);
				if (receiver != null)
					context.unregisterReceiver(receiver);
			}
		} catch (Exception e) {
			System.out.println("安装错误------>" + e.getMessage());
		}
	}

	protected void installApk(Context context, String downloadPackageName,
			String file, BroadcastReceiver receiver) {
		try {
			File f = new File(file);
			if (!f.exists()) { // 判断下载文件是否存在
				return;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// 通过Intent安装APK文件
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(new File(file)),
					"application/vnd.android.package-archive");
			context.startActivity(intent);
			if (receiver != null)
				context.unregisterReceiver(receiver);
			Activity activity = (Activity) context;
			activity.finish();
		} catch (Exception e) {
		}
	}

}
