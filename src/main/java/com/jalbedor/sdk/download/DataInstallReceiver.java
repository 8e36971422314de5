/*
 * Reports install-complete for packages whose installer DataDownLoadReceiver opened. On
 * ACTION_PACKAGE_ADDED it takes the package name from the intent data and checks for the marker
 * saved under that name. It then sends each "～"-separated install-complete URL and removes those
 * URLs, so reinstalling the package reports nothing.
 */
package com.jalbedor.sdk.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.jalbedor.sdk.LogUtils;
import com.jalbedor.sdk.utils.ToolsUtils;

/**
 * 安装完成后上报
 *
 */
public class DataInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            String action = intent.getAction();
            // A null action throws here and is caught by the handler below.
            if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                Log.i("aaa", "++++++安装完成++++++");
                System.out.println(intent.getData().getSchemeSpecificPart());
                // The data URI has the form "package:<name>", so the scheme-specific part is the
                // bare package name.
                String installPackage = intent.getData().getSchemeSpecificPart();
                Log.i("aaa", "installPackage : " + installPackage);

                if (!TextUtils.isEmpty(installPackage)) {


                    String packageName = ToolsUtils.unarchiveData(context, installPackage, installPackage, "");

                    // Packages installed outside the download flow have no marker and are ignored.
                    if (!TextUtils.isEmpty(packageName) && installPackage.equals(packageName)) {


                        String installcomplete = ToolsUtils.unarchiveData(context, installPackage, "installcomplete", "");
                        if (!TextUtils.isEmpty(installcomplete)) {
                            String[] installcomplete_urls = installcomplete.split("～");

                            LogUtils.reportDownloadAndInstall(context, installcomplete_urls);

                            // Only the URL key is removed; the marker stays, so a later install
                            // passes the check but finds nothing to send.
                            ToolsUtils.clearData(context, installPackage, "installcomplete");
                        }

                    }
                    Log.i("aaa", "++++++安装完成++++++");
                }
            }


        } catch (Exception e) {
            Log.i("aaa", "DataInstallReceiver : " + e.getMessage());
        }
    }
}
