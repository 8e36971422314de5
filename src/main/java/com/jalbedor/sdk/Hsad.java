package com.jalbedor.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * HS广告：请求、展现上报并在详情页打开
 */
public class Hsad {

	private final Context context;
	private final String appId;
	private final String adsId;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public Hsad(Context context, String appId, String adsId) {
		this.context = context;
		this.appId = appId;
		this.adsId = adsId;
	}

	public void loadHsad(final HsadCallBack callBack) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Stays null on any exception, so the callback runs exactly once on the main
				// thread, as fail().
				HsadInfo info = null;
				try {
					String body = Utils.getRequestBody(context, 0, 0, appId, adsId, true, null, null);
					info = parse(LogUtils.sendRequestJson(context, Utils.HSADURL, body));
				} catch (Exception e) {
					Log.e("Hsad", "hsad load failed " + e.getMessage());
				}
				final HsadInfo result = info;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (result != null) {
							callBack.success(result);
						} else {
							callBack.fail();
						}
					}
				});
			}
		}).start();
	}

	static HsadInfo parse(String json) throws Exception {
		JSONObject root = new JSONObject(json);
		// Only code 0 with a non-empty link counts. A missing code defaults to -1 and is rejected.
		if (root.optInt("code", -1) != 0 || root.optString("link").isEmpty()) {
			return null;
		}
		HsadInfo info = new HsadInfo();
		info.pvid = root.optString("pvid");
		info.link = root.getString("link");
		info.impurls = new ArrayList<String>();
		JSONArray impurls = root.optJSONArray("impurls");
		// A missing impurls array leaves an empty list, never null.
		for (int i = 0; impurls != null && i < impurls.length(); i++) {
			info.impurls.add(impurls.getString(i));
		}
		return info;
	}

	public void showAd(Context context, HsadInfo info) {
		// Impressions are reported before the page opens.
		LogUtils.reportDownloadAndInstall(context, info.impurls.toArray(new String[0]));
		Intent intent = new Intent(context, SMADPage.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("REDIRECT_URI", info.link);
		intent.putExtra("pvid", info.pvid);
		intent.putExtra(SMADPage.HAS_HEAD_EXTRA, 1);
		context.startActivity(intent);
	}
}
