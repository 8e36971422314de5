/*
 * Downloads a URL in one of three ways picked by the type constant: opening it in whatever
 * activity handles a view intent, fetching it on a background thread with HttpURLConnection and
 * then launching the package installer through doApk, or queuing it with the system
 * DownloadManager. The target file is always the URL's last path segment under ContantData.PATH.
 * In manager mode the six-argument downloadFile first sends start-of-download reports for the ad
 * type and copies later-stage report URL strings into static fields of InfoadDown.
 * startSystemDownload then queues the file and stores data and path through
 * ToolsUtils.archiveData, in a preferences file named after the download id.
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
import android.util.Log;

import com.jalbedor.sdk.AdResponse;
import com.jalbedor.sdk.InfoAd;
import com.jalbedor.sdk.LogUtils;
import com.jalbedor.sdk.PopAdObject;
import com.jalbedor.sdk.SplashADInfo;
import com.jalbedor.sdk.Utils;
import com.jalbedor.sdk.download.ContantData;
import com.jalbedor.sdk.download.InfoadDown;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

@SuppressLint("NewApi")
public class FileDownLoadUtils {

	private Context context;
	public static String downloadPath;

	/**
	 * Values of the type argument; any other value matches no case and downloadFile does nothing.
	 */
	public static final int DOWNLOAD_FOR_BROWSER = 0;
	public static final int DOWNLOAD_FOR_ONESELF = 1;
	public static final int DOWNLOAD_BY_MANAGER = 2;

	public FileDownLoadUtils(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Picks the download path by type; adType selects which reports are sent in manager mode, and
	 * only "splash", "info", "popad" and "banner" lead to a download there. adObject must be an
	 * InfoAd.InfoItem for "info" and an AdResponse for "banner". The thread-based branches return
	 * at once after starting their thread.
	 */
	@SuppressLint("NewApi")
	public void downloadFile(final Context context, final String url, final int type, final String adType, final String data, final Object adObject) {
		// The default user agent is sent with each start-of-download report in manager mode.
		final String ua = Utils.getDefaultUserAgentString(context);
		try {
			switch (type) {
			case DOWNLOAD_FOR_BROWSER:
				try {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					context.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case DOWNLOAD_FOR_ONESELF:
				int id = url.lastIndexOf("/");
				String name = url.substring(id + 1, url.length());
				final String filePath = ContantData.PATH + "/" + name;
				final Thread t = new Thread() {

					public void run() {
						try {
							if (TextUtils.isEmpty(url)== false) {
								// 创建文件
								File file = new File(filePath);
								// A file already at this path is not fetched again; control goes
								// straight to doApk with the existing copy.
								if (!file.exists()) {

									// 输出流
									byte[] buffer = new byte[1024];
									// Opening the stream creates an empty file before the request
									// is made, so every failure path below must remove it.
									FileOutputStream fos = new FileOutputStream(file);

									// 创建连接
									URL url2 = new URL(url);
									HttpURLConnection con = (HttpURLConnection) url2.openConnection();
									con.setRequestMethod("GET");
									con.setReadTimeout(5000);
									con.setConnectTimeout(5000);
									if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
										InputStream is = con.getInputStream();// 输入流
										int length = -1;
										// Copies 1 KB chunks until read reports end of stream.
										while ((length = is.read(buffer)) > 0) {
											fos.write(buffer, 0, length);
											fos.flush();
										}
										fos.close();
										is.close();
									} else {
										fos.close();
										file.delete();
										return;
									}
								}
								// doApk runs on this worker thread and also finishes the context
								// as an Activity.
								doApk(context, filePath, null);
							}
						} catch (Exception e) {
							// Any exception, including a timeout after 5 seconds, removes the
							// partial file so the exists check will not treat it as complete next
							// time.
							new File(filePath).delete();
							System.out.println("错误" + e.getMessage());
						}
					}
				};
				t.start();
				break;
			case DOWNLOAD_BY_MANAGER:
				// Reports and queuing run on a new thread, so downloadFile returns before any
				// report is sent.
				final Thread t1 = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							System.out.println("开始下载，准备监控上报-------->"+SplashADInfo.downloadstart);
							switch (adType) {
							case "splash":
								try {
									System.out.println("开始下载，准备监控上报-------->"+SplashADInfo.downloadstart);
									
									//开屏广告开始下载上报
									String splttime[] = SplashADInfo.downloadstart.split("～");
									for (int i = 0; i < splttime.length; i++) {

										LogUtils.sendReportHttpRequest(context, splttime[i], ua);
									}
									//开始下载
									startSystemDownload(context, url, data);
								} catch (Exception e) {
									e.printStackTrace();
								}
								break;
							case "info":
								try {
									//信息流广告开动下载上报
									InfoAd.InfoItem mInfoItem = (InfoAd.InfoItem) adObject;
									// A null ads list throws from size() before the null test is
									// reached; the catch then skips the download.
									if(mInfoItem.ads.size()>0&&mInfoItem.ads!=null){
										for (int j = 0; j < mInfoItem.ads.size(); j++) {
											String downloadcomplete = null;
											List<String> listdownloadcomplete = mInfoItem.ads.get(j).downloadcomplete;
											if (listdownloadcomplete.size()>0&& listdownloadcomplete!=null) {
												for (int p = 0; p < listdownloadcomplete.size(); p++) {
													// Starting from null, string concatenation writes
													// the text "null" first, e.g. ["u1","u2"] gives
													// "nullu1～u2～".
													downloadcomplete = downloadcomplete+listdownloadcomplete.get(p)+"～";
												}
											}
											String installstart = null;
											List<String> listinstallstart = mInfoItem.ads.get(j).installstart;
											if (listinstallstart.size()>0&& listinstallstart!=null) {
												for (int q = 0; q < listinstallstart.size(); q++) {
													installstart = installstart+listinstallstart.get(q)+"～";
												}
												// substring(4) drops that leading "null", leaving
												// "u1～u2～". When there are several ads, each one
												// overwrites this static field, so the last ad's
												// list wins.
												InfoadDown.installstart = installstart.substring(4);
											}
											String installcomplete = null;
											List<String> listinstallcomplete = mInfoItem.ads.get(j).installcomplete;
											if (listinstallcomplete.size()>0&& listinstallcomplete!=null) {
												for (int q = 0; q < listinstallcomplete.size(); q++) {
													installcomplete = installcomplete+listinstallcomplete.get(q)+"～";
												}
											}
										 }
										// The report and the download run once, after the loop
										// over all ads, and only when the list is non-empty.
										mInfoItem.reportdownloadstart();
										//开始下载
										startSystemDownload(context, url, data);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								break;
							case "popad":
								try {
									//弹窗广告开始下载上报
									if(!TextUtils.isEmpty(PopAdObject.downloadstart1)){
										String popadstartdownload[] = PopAdObject.downloadstart1.split("～");
										for (int i = 0; i < popadstartdownload.length; i++) {
											LogUtils.sendReportHttpRequest(context, popadstartdownload[i],ua);
										}
									}
									//开始下载
									startSystemDownload(context, url, data);
								} catch (Exception e) {
									e.printStackTrace();
								}
								break;
							case "banner":
								try {
									//banner
									AdResponse mAdResponse = (AdResponse) adObject;
									 // The download runs only when the first downloadstart entry
									 // is non-empty; otherwise ISDOWN is set to true and nothing
									 // is queued.
									 if (mAdResponse!=null&&!mAdResponse.downloadstart.isEmpty()&&!TextUtils.isEmpty(mAdResponse.downloadstart.get(0))){
										 AdResponse.ISDOWN = false;
										//开始下载上报
										if (mAdResponse.downloadstart.size() > 0&& mAdResponse.downloadstart!=null) {
											for (int i = 0; i < mAdResponse.downloadstart.size(); i++) {
												LogUtils.sendReportHttpRequest(context,mAdResponse.downloadstart.get(i), ua);
											}
											// Clearing the list makes a second call with the same
											// AdResponse fail the check above, so start reports
											// are sent once per object.
											mAdResponse.downloadstart.clear();
										}
										
										String downloadcomplete1 = null;
										List<String> listdownloadcomplete1 = mAdResponse.downloadcomplete;
										if (listdownloadcomplete1.size()>0&& listdownloadcomplete1!=null) {
											for (int p = 0; p < listdownloadcomplete1.size(); p++) {
												downloadcomplete1 = downloadcomplete1+listdownloadcomplete1.get(p)+"～";
											}
											// The same "null" prefix removal as in the info case;
											// the stored strings keep their trailing "～", which
											// split later ignores.
											InfoadDown.downloadcomplete1 = downloadcomplete1.substring(4);
										}
										
										String installstart1 = null;
										List<String> listinstallstart1 = mAdResponse.installstart;
										if (listinstallstart1.size()>0&& listinstallstart1!=null) {
											for (int q = 0; q < listinstallstart1.size(); q++) {
												installstart1 = installstart1+listinstallstart1.get(q)+"～";
											}
											InfoadDown.installstart1 = installstart1.substring(4);
										}
										String installcomplete1 = null;
										List<String> listinstallcomplete1 = mAdResponse.installcomplete;
										if (listinstallcomplete1.size()>0&& listinstallcomplete1!=null) {
											for (int q = 0; q < listinstallcomplete1.size(); q++) {
												installcomplete1 = installcomplete1+listinstallcomplete1.get(q)+"～";
											}
											InfoadDown.installcomplete1 = installcomplete1.substring(4);
										}	
										//去下载
										startSystemDownload(context, url, data);
									}else{
										AdResponse.ISDOWN = true;
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				t1.start();
				System.out.println("+++++下载开始+++++");
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	/**
	 * Queues the download with DownloadManager, writing to the same ContantData.PATH file name
	 * that downloadFile derives. It then saves data and the path under keys "data" and "path" in a
	 * preferences file named by the returned download id, e.g. id 42 gives file "42". Any
	 * exception is swallowed, so nothing is saved if queuing fails.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@SuppressLint("NewApi") 
	private  void startSystemDownload(Context context, String url,String data) {
		try {
			Log.e("responserun", "run:2 ");
			int ids = url.lastIndexOf("/");
			String names = url.substring(ids + 1, url.length());
			String downloadPath = ContantData.PATH + "/" + names;
			System.out.println("开始下载，下载的地址-------->"+downloadPath);
			File file = new File(downloadPath);
			DownloadManager dm = (DownloadManager) context.getSystemService(context.DOWNLOAD_SERVICE);
			Uri uri = Uri.parse(url);
			DownloadManager.Request request = new DownloadManager.Request(uri);
			request.setDestinationUri(Uri.fromFile(file));
			long enqueue = dm.enqueue(request);
			 ToolsUtils.archiveData(context, enqueue+"", "data", data);
			 ToolsUtils.archiveData(context, enqueue+"", "path", downloadPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same as the six-argument version, without ad reporting: the browser and own-thread branches
	 * behave identically. The manager branch queues on the calling thread and saves data and path
	 * under the download id.
	 */
	@SuppressLint("NewApi")
	public void downloadFile(final Context context, final String url,final String data, final int type) {
		try {
			switch (type) {
			case DOWNLOAD_FOR_BROWSER:
				try {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					context.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case DOWNLOAD_FOR_ONESELF:
				int id = url.lastIndexOf("/");
				String name = url.substring(id + 1, url.length());
				final String filePath = ContantData.PATH + "/" + name;
				final Thread t = new Thread() {
					public void run() {
						try {
							if (TextUtils.isEmpty(url)== false) {
								// 创建文件
								File file = new File(filePath);
								if (!file.exists()) {

									// 输出流
									byte[] buffer = new byte[1024];
									FileOutputStream fos = new FileOutputStream(file);

									// 创建连接
									URL url2 = new URL(url);
									HttpURLConnection con = (HttpURLConnection) url2.openConnection();
									con.setRequestMethod("GET");
									con.setReadTimeout(5000);
									con.setConnectTimeout(5000);
									if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
										InputStream is = con.getInputStream();// 输入流
										int length = -1;
										while ((length = is.read(buffer)) > 0) {
											fos.write(buffer, 0, length);
											fos.flush();
										}
										fos.close();
										is.close();
									} else {
										fos.close();
										file.delete();
										return;
									}
								}
								doApk(context, filePath, null);
							}
						} catch (Exception e) {
							new File(filePath).delete();
							System.out.println("错误" + e.getMessage());
						}
					}
				};
				t.start();
				break;
			case DOWNLOAD_BY_MANAGER:
				String downTime = System.currentTimeMillis() + "";
				int id1 = url.lastIndexOf("/");
				String name1 = url.substring(id1 + 1, url.length());
				String Path = ContantData.PATH + "/" + name1;
				File file1 = new File(Path);
				DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
				Uri uri = Uri.parse(url);
				DownloadManager.Request request = new DownloadManager.Request(uri);
				request.setDestinationUri(Uri.fromFile(file1));
				long enqueue = dm.enqueue(request);
				
				 ToolsUtils.archiveData(context, enqueue+"", "data", data);
				 ToolsUtils.archiveData(context, enqueue+"", "path", Path);
				System.out.println("+++++下载开始+++++");
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	public void doUnRegister() {
	}

	/**
	 * 获取创建的文件的包名
	 * @param context
	 * @param apkPath
	 *            文件绝对路径
	 * @return 包名
	 */
	public String getDownLoadPackageName(Context context, String apkPath) {
		// Returns an empty string when the file cannot be parsed as an APK or any error occurs.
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

	
	protected void doRegister(String path) {
	}

	/**
	 * Starts chmod 755 as a separate process and does not wait for it; only a failure to start the
	 * process is caught.
	 */
	public static void setPermission(String filePath) {
		String[] command = { "chmod", "755", filePath };
		Runtime runtime = Runtime.getRuntime();
		try {
			runtime.exec(command);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns silently when the file does not exist. After starting the installer it unregisters
	 * receiver if one is given and finishes context as an Activity; a non-Activity context throws
	 * there and is caught, after the installer has already been started.
	 */
	public static void doApk(Context context, String url, BroadcastReceiver receiver) {
		try {
			File apkFile = new File(url);
			if (!apkFile.exists()) {
				return;
			}
			// ①修改权限，有执行权限，才可以进行安装
			setPermission(url);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			if (Build.VERSION.SDK_INT > 23) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Uri apkUri = FileProvider.getUriForFile(context, "com.jalbedor.sdk.fileprovider", apkFile);
				// 添加这一句表示对目标文件临时授权
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
			} else {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
			}
			context.startActivity(intent);

			if (receiver != null) {
				context.unregisterReceiver(receiver);
			}
			((Activity) context).finish();
	
		} catch (Exception e) {
			System.out.println("安装错误------>"+e.getMessage());
		}

	}

	protected void installApk(Context context, String apkPath, String path, BroadcastReceiver receiver) {
		try {
			File file = new File(path);
			if (!file.exists()) {
				return;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
			context.startActivity(intent);
			if (receiver != null) {
				context.unregisterReceiver(receiver);
			}
			((Activity) context).finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
