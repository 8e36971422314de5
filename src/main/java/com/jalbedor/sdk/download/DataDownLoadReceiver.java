/*
 * Handles the DownloadManager broadcast for a finished download. It maps the download id to the ad
 * kind that FileDownLoadUtils.downloadWithManager stored and fetches that ad's tracking URLs, then
 * reports download-complete. It then reads the stored APK path and saves the package name with its
 * install-complete URLs for DataInstallReceiver. Finally it reports install-start and opens the
 * installer.
 */
package com.jalbedor.sdk.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.jalbedor.sdk.Ad;
import com.jalbedor.sdk.Log;
import com.jalbedor.sdk.LogUtils;
import com.jalbedor.sdk.PopAd;
import com.jalbedor.sdk.bean.AdObject;
import com.jalbedor.sdk.utils.FileDownLoadUtils;
import com.jalbedor.sdk.utils.ToolsUtils;

/**
 * 下载完成后上报并开始安装
 */
public class DataDownLoadReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		try {
			// The id becomes -1 when the extra is missing; its string form names the preference
			// files read below, "ad"+id and id itself.
			String downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) + "";
			// Codes 1 to 4 are written by downloadWithManager (splash, interstitial, banner, info
			// ad); any other value, including the default 0, leaves adObject null.
			int adKind = ToolsUtils.unarchiveInt(context, "ad" + downloadId, "adName", 0);
			AdObject adObject = null;
			switch (adKind) {
				case 1:
					adObject = Ad.getPopPreAdDownLoadAndInstallData(context, PopAd.PopAdType.FullScreen);
					break;
				case 2:
					adObject = Ad.getPopPreAdDownLoadAndInstallData(context, PopAd.PopAdType.FitSize);
					break;
				case 3:
					adObject = Ad.getBannerDownLoadAndInstallData(context);
					break;
				case 4:
					// Info ads are looked up by the pvid that downloadWithManager saved under this
					// id in "info_pvid".
					String pvid = ToolsUtils.unarchiveData(context, "info_pvid", downloadId, "");
					adObject = Ad.getInfoAdDownLoadAndInstallData(context, pvid);
					break;
			}

			String[] downloadcomplete_urls = null;
			String[] installstart_urls = null;
			if (adObject != null) {
				if (!TextUtils.isEmpty(adObject.downloadcomplete)) {
					downloadcomplete_urls = adObject.downloadcomplete.split("～");
				}
				if (!TextUtils.isEmpty(adObject.installstart)) {
					installstart_urls = adObject.installstart.split("～");
				}

				LogUtils.reportDownloadAndInstall(context, downloadcomplete_urls);
			}
			
			// With no stored path nothing below runs, so install-start is not reported and the ad
			// kind entry is kept.
			String path = ToolsUtils.unarchiveData(context, downloadId, "path", "");
			if (!TextUtils.isEmpty(path)) {
				
				String packageName = ToolsUtils.getDownLoadPackageName(context, path);
				
				// Marker file named by the package, whose key equals its value;
				// DataInstallReceiver only reports for packages carrying this marker.
				ToolsUtils.archiveData(context, packageName, packageName, packageName);
				// Stored as null when no ad data was found, so DataInstallReceiver then finds no
				// URLs.
				ToolsUtils.archiveData(context, packageName, "installcomplete", adObject == null ? null : adObject.installcomplete);
				
				LogUtils.reportDownloadAndInstall(context, installstart_urls);
				
				Log.d(" BangBangBang", "++++++开始安装++++++");
				FileDownLoadUtils.doApk(context, path, null);
				
				// The kind entry is removed only after the installer has been launched; the "path"
				// entry under the id stays.
				ToolsUtils.clearData(context, "ad"+downloadId, "adName");
				
			}
		} catch (Exception e) {
			// Every failure, including a null intent extra path, is only logged.
			Log.i("aaa", "DataDownLoadReceiver : " + e.getMessage());
		}
	}
}
