package com.jalbedor.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.util.Timer;

/**
 * Banner广告视图：请求广告，展示广告页，并按同步间隔加载下一条
 */
public class AdView extends WebView {

	private final String locationId;
	private final String userAgent;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * A daemon timer, so pending reloads do not keep the process alive.
	 */
	private final Timer timer = new Timer(true);

	public AdView(Context context, String locationId) {
		super(context);
		this.locationId = locationId;
		userAgent = getSettings().getUserAgentString();
		getSettings().setJavaScriptEnabled(true);
	}

	public void loadNextAd() {
		final Context context = getContext().getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URLListContent urlContent = URLUtils.getURLList(context, System.currentTimeMillis(), userAgent);
					if (urlContent != null) {
						String body = Utils.getRequestBody(context, 0, 0, Utils.APP_KEY, locationId, false, null, null);
						String json = LogUtils.sendRequestJson(context, urlContent.burl, body);
						final AdResponse response = new RequestGeneralAd(locationId, userAgent).parse(json, false, context);
						if (response != null && response.getIsShow() == 1) {
							// loadUrl must run on the main thread, so the result is posted to the
							// main-looper handler.
							handler.post(new Runnable() {
								@Override
								public void run() {
									loadUrl(response.getUrl());
								}
							});
						}
					}
				} catch (Exception e) {
					Log.e("AdView", "banner load failed " + e.getMessage());
				}
				// Runs after both success and failure, so the banner keeps polling at the cached
				// interval.
				timer.schedule(new ReloadTask(AdView.this), BannerInformationCache.getSyncAterTimeStamp(context));
			}
		}).start();
	}
}
