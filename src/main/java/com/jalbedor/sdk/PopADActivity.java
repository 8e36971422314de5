/*
 * Shows a pop-up ad, either as an HTML page in a WebView over a dimmed backdrop or, when the width
 * extra is -1, as a full-screen image decoded from a local file that closes itself after five
 * seconds. onCreate copies the intent extras into fields, builds the layout, and sends display and
 * "popad-shown" reports on background threads. Page link navigation, image taps and matching
 * "clickad" broadcasts all reach handleClick, which broadcasts the click, then tries a deeplink, a
 * download, or opening the URL. Close and return events are announced as broadcasts that carry
 * objectId.
 */
package com.jalbedor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalbedor.sdk.utils.FileDownLoadUtils;
import com.jalbedor.sdk.utils.HttpUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PopADActivity extends Activity {
	/**
	 * lastOpenTime and minOpenInterval throttle handleClick, so two opens less than 1000 ms apart
	 * drop the second.
	 */
	private long lastOpenTime = 0;
	private long minOpenInterval = 1000;
	private String page = "";
	private String objectId = "";
	private String imageSrc = "";
	private String clickReportUrl = "";
	private String displayReportUrl = "";
	private String linkUrl = "";
	private String userAgent;
	/**
	 * Starts as FitSize and switches to FullScreen only when the intent has a "link" extra; this
	 * type decides whether back is swallowed and whether close delays finishing.
	 */
	private PopAd.PopAdType popAdType = PopAd.PopAdType.FitSize;
	/**
	 * Set in onCreate from the width and height extras, so 320 by 480 gives about 0.667 and the
	 * 300 by 300 defaults give 1.0.
	 */
	private float aspectRatio; // 宽高比

	private String downloadStartUrl = "";
	private String downloadCompleteUrl = "";
	private String installStartUrl = "";
	private String installCompleteUrl = "";
	/**
	 * When non-empty and openable, handleClick opens this deeplink instead of the ad URL and
	 * passes deeplinkReportUrls along with it.
	 */
	private String dpLink = "";
	private String deeplinkReportUrls = "";
	/**
	 * An action of "2" makes handleClick download the URL through the download manager; the ""
	 * default keeps equals() from seeing null when the extra is absent.
	 */
	private String adAction = "";

	/**
	 * On the pop-closed-from-detail action this re-broadcasts that same action and finishes the
	 * activity.
	 */
	private ADBroad closeReceiver = new ADBroad() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Utils.ADDETAILFROMPOPCLOSEDACTION.equals(intent.getAction())) {
				sendAdBroadcast(Utils.ADDETAILFROMPOPCLOSEDACTION);
				finish();
			}
		}
	};

	/**
	 * Makes POPADCLICKEDACTION go out only on the first click; later clicks still run the rest of
	 * handleClick.
	 */
	boolean clicked = false;

	/**
	 * When a "clickad" broadcast names this ad's objectId, it calls the page's _OnSmClick script,
	 * so a click raised elsewhere runs the page's own click handling.
	 */
	private ClickInvokeBroad clickReceiver = new ClickInvokeBroad() {// 接收点击广播
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("adobjectid")) {
				String clickedObjectId = intent.getStringExtra("adobjectid");
				if (clickedObjectId.equals(objectId) && webView != null) {
					webView.loadUrl("javascript:_OnSmClick()");
				}
			}
		}
	};

	private WebView webView;
	private ImageView adImageView;
	private ImageView closeButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Read once and reused for every report and log request.
		userAgent = Utils.getDefaultUserAgentString(this);
		Intent intent = this.getIntent();
		// Sizes are in dp, with 300 as the default; a width of -1 selects the full-screen image
		// mode.
		int width = intent.getIntExtra("width", 300);
		int height = intent.getIntExtra("height", 300);
		aspectRatio = (float) width / height;
		page = intent.getStringExtra("page");
		objectId = intent.getStringExtra("objectid");
		if (intent.hasExtra("imgsrc")) {
			imageSrc = intent.getStringExtra("imgsrc");
		}
		if (intent.hasExtra("clickreporturl")) {
			clickReportUrl = intent.getStringExtra("clickreporturl");
		}
		if (intent.hasExtra("displayreporturl")) {
			displayReportUrl = intent.getStringExtra("displayreporturl");
		}
		// A link extra both supplies the URL that an image tap opens and marks the ad as
		// FullScreen.
		if (intent.hasExtra("link")) {
			popAdType = PopAd.PopAdType.FullScreen;
			linkUrl = intent.getStringExtra("link");
		}

		if (intent.hasExtra("downloadstart1")) {
			downloadStartUrl = intent.getStringExtra("downloadstart1");
		}
		if (intent.hasExtra("downloadcomplete1")) {
			downloadCompleteUrl = intent.getStringExtra("downloadcomplete1");
		}
		if (intent.hasExtra("installstart1")) {
			installStartUrl = intent.getStringExtra("installstart1");
		}
		if (intent.hasExtra("installcomplete1")) {
			installCompleteUrl = intent.getStringExtra("installcomplete1");
		}

		if (intent.hasExtra("dplink")) {
			dpLink = intent.getStringExtra("dplink");
		}
		
		if (intent.hasExtra("deeplink")) {
			deeplinkReportUrls = intent.getStringExtra("deeplink");
		}
		
		if (intent.hasExtra("action")) {
			adAction = intent.getStringExtra("action");
		}

		RelativeLayout relativeLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.FILL_PARENT);
		relativeLayout.setLayoutParams(lp);
		relativeLayout.setGravity(Gravity.CENTER);
		relativeLayout.setId(View.generateViewId());
		closeButton = new ImageView(this);
		RelativeLayout.LayoutParams layoutParams = null;
		// Full-screen mode has no close button, fills the parent and schedules its own close.
		if (width == -1) {// 全屏
			closeButton.setVisibility(View.GONE);
			setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			boolean isWebPage = false;
			if (isWebPage) {
				webView = new WebView(this);
			} else {
				adImageView = new ImageView(this);
			}
			layoutParams = new RelativeLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.FILL_PARENT,
					android.view.ViewGroup.LayoutParams.FILL_PARENT);

			Handler handler = new Handler();
			// The isFinishing check stops a second close broadcast when the user has already left
			// before the five seconds pass.
			Runnable closeRunnable = new Runnable() {

				@Override
				public void run() {
					if (!isFinishing()) {
						close();
					}
				}
			};
			handler.postDelayed(closeRunnable, 5000);

		} else {
			// Sized mode sets a black background with alpha 180 of 255 to dim the app behind it,
			// and converts the dp size to pixels with 30 dp margins above and below.
			webView = new WebView(this);
			relativeLayout.setBackgroundColor(Color.BLACK);
			relativeLayout.getBackground().setAlpha(180);
			layoutParams = new RelativeLayout.LayoutParams(
					(int) Utils.getRawSize(this, TypedValue.COMPLEX_UNIT_DIP,
							width),
					(int) Utils.getRawSize(this, TypedValue.COMPLEX_UNIT_DIP,
							height));
			setTheme(android.R.style.Theme_Dialog);
			setTheme(android.R.style.Theme_Translucent_NoTitleBar);
			layoutParams.topMargin = (int) Utils.getRawSize(this,
					TypedValue.COMPLEX_UNIT_DIP, 30);
			layoutParams.bottomMargin = (int) Utils.getRawSize(this,
					TypedValue.COMPLEX_UNIT_DIP, 30);
		}

		if (webView != null) {
			webView.setId(View.generateViewId());
			webView.setLayoutParams(layoutParams);
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

			// Returning true keeps the WebView from navigating itself, so every link the page
			// follows becomes a click handled by handleClick.
			webView.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// 响应点击事件
					handleClick(url);
					return true;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);

				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					LogUtils.i(LogUtils.ADTAG, "BannerAdView load fail url "
							+ failingUrl);
					super.onReceivedError(view, errorCode, description,
							failingUrl);
				}

				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
				}

			});
			webView.setVerticalScrollBarEnabled(false);
			webView.setHorizontalScrollBarEnabled(false);
			// Page script can call SNMIInterface.dismissPop() to close the pop-up.
			webView.addJavascriptInterface(new JSInterface(),
					JSInterface.INTERFACE_JS_OBJECT);
		}

		if (adImageView != null) {
			adImageView.setId(View.generateViewId());
			adImageView.setLayoutParams(layoutParams);

			// BitmapFactory returns null for a missing or undecodable file, and that leaves the
			// image view empty.
			Bitmap bitmap = BitmapFactory.decodeFile(imageSrc);
			adImageView.setImageBitmap(bitmap);
			adImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 通知点击
					new Thread(new Runnable() {

						@Override
						public void run() {
							// On a tap, the click report URLs are split on "～" and each is sent
							// off the main thread before handleClick opens linkUrl.
							String[] clickReportArray = clickReportUrl
									.split("～");
							for (String clickReport : clickReportArray) {
								LogUtils.sendReportHttpRequest(
										PopADActivity.this,
										clickReport, userAgent);
							}
							handleClick(linkUrl);
						}
					}).start();

				}
			});
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Blank entries are skipped, so an empty displayReportUrl, which splits to a
					// single "", sends nothing.
					String[] displayReportArray = displayReportUrl.split("～");
					for (String displayReport : displayReportArray) {
						if (displayReport.trim().length() > 0) {
							LogUtils.sendReportHttpRequest(
									PopADActivity.this, displayReport,
									userAgent);
						}
					}
				}
			}).start();
			// 删除已读取的图片文件
			try {
				// The image file is deleted right after decoding, because the bitmap is already in
				// memory.
				File file = new File(imageSrc);
				if (file.exists()) {
					file.delete();
				}
			} catch (Exception e) {
			}

			try {
				// Clears the cached full-screen pop ad, ignoring any failure.
				Ad.clearPopAdCache(this, PopAd.PopAdType.FullScreen);
			} catch (Exception e) {

			}

		}

		int screenWidth = Utils.getScreenWith(this);
		int screenHeight = Utils.getScreenHeight(this);
		RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(
				(int) Utils.getRawSize(this, TypedValue.COMPLEX_UNIT_DIP, 30),
				(int) Utils.getRawSize(this, TypedValue.COMPLEX_UNIT_DIP, 30));
		// If the ad comes within 20 of the screen's width or height, or exceeds it, the close
		// button sits 3 dp inside the corner; otherwise -10 dp margins let it overhang the corner.
		// For example, a 300-wide ad on a 360-wide screen leaves 60, so the height decides.
		if (width > screenWidth || (screenWidth - width) < 20) {// 靠边
			closeButtonParams.rightMargin = (int) Utils.getRawSize(this,
					TypedValue.COMPLEX_UNIT_DIP, 3);
			closeButtonParams.topMargin = (int) Utils.getRawSize(this,
					TypedValue.COMPLEX_UNIT_DIP, 3);
		} else {
			if (height > screenHeight || (screenHeight - height) < 20) {
				closeButtonParams.rightMargin = (int) Utils.getRawSize(this,
						TypedValue.COMPLEX_UNIT_DIP, 3);
				closeButtonParams.topMargin = (int) Utils.getRawSize(this,
						TypedValue.COMPLEX_UNIT_DIP, 3);
			} else {
				closeButtonParams.rightMargin = (int) Utils.getRawSize(this,
						TypedValue.COMPLEX_UNIT_DIP, -10);
				closeButtonParams.topMargin = (int) Utils.getRawSize(this,
						TypedValue.COMPLEX_UNIT_DIP, -10);
			}
		}
		// The button is aligned with the right edge of whichever ad view was created.
		if (webView != null) {
			closeButtonParams.addRule(RelativeLayout.ALIGN_RIGHT, webView.getId());
		} else {
			closeButtonParams.addRule(RelativeLayout.ALIGN_RIGHT,
					adImageView.getId());
		}

		// Sizes are clamped to the screen before the WebView params are rebuilt; these replace the
		// earlier params but copy their margins, which are 30 dp in sized mode.
		if (width > screenWidth) {
			width = screenWidth;
		}
		if (height > screenHeight) {
			height = screenHeight;
		}
		RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
				(int) Utils.getRawSize(this, TypedValue.COMPLEX_UNIT_DIP, width),
				(int) Utils.getRawSize(this, TypedValue.COMPLEX_UNIT_DIP, height));
		webViewParams.topMargin = layoutParams.topMargin;
		webViewParams.bottomMargin = layoutParams.bottomMargin;
		if (webView != null) {
			webView.setLayoutParams(webViewParams);
		}
		// Only sized mode gets a close button, drawn from a bitmap built in ResUtils and stretched
		// to 30 dp.
		if (width != -1) {
			closeButton.setLayoutParams(closeButtonParams);
			closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
			closeButton.setImageBitmap(ResUtils
					.stringtoBitmap(ResUtils.popADCloseString));
			closeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					close();
				}
			});
		}

		if (webView != null) {
			// The page HTML is loaded directly with a UTF-8 mime type rather than fetched from a
			// URL.
			webView.loadData(page, "text/html;charset=utf-8", null);
			relativeLayout.addView(webView);
		}
		if (adImageView != null) {
			relativeLayout.addView(adImageView);
			adImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		if (width != -1) {
			relativeLayout.addView(closeButton);
		}
		this.setContentView(relativeLayout);
		// Logs "popad-shown" with the object id once the content view is set; failures are only
		// printed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("action", "popad-shown");
					params.put("pvid", objectId);
					String extraParams = HttpUtils.getInstance().getParams(
							params);
					LogUtils.sendLogWithoutDeviceInfo(
							PopADActivity.this, extraParams, userAgent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Announces the close first; FullScreen ads finish one second later, while others finish
	 * immediately.
	 */
	private void close() {
		sendAdBroadcast(Utils.POPADCLOSEDACTION);
		if (popAdType.equals(PopAd.PopAdType.FullScreen)) {
			Handler handler = new Handler();
			Runnable finishRunnable = new Runnable() {
				@Override
				public void run() {
					finish();
				}
			};
			handler.postDelayed(finishRunnable, 1000);
		} else {
			finish();
		}
	}

	/**
	 * Steps run in order: the one-time click broadcast, the deeplink, the download action, the
	 * throttle, and then dispatch by URL scheme. Each earlier step that applies finishes the
	 * activity and returns.
	 */
	private void handleClick(final String url) {
		if (!clicked) {
			Intent intent = new Intent();
			intent.putExtra("QTURL", url);
			intent.setAction(Utils.POPADCLICKEDACTION);
			sendBroadcast(intent);
			clicked = true;
		}
		if (!TextUtils.isEmpty(dpLink) && DeeplinkUtils.getDeeplinkUtils().canOpenDeeplink(this, dpLink)) {
			DeeplinkUtils.getDeeplinkUtils().openDeeplink(this, dpLink, deeplinkReportUrls);
			finish();
			return;
		}
		
		if (adAction.equals("2")){
			FileDownLoadUtils fileDownLoadUtils = new FileDownLoadUtils(this);
		    fileDownLoadUtils.downloadFile(PopADActivity.this,
		    url, FileDownLoadUtils.DOWNLOAD_BY_MANAGER, "interstitial", null);
		    finish();
		    return;
		}
		
		long currentTime = System.currentTimeMillis();
		LogUtils.i(LogUtils.ADTAG, "currentTime " + currentTime
				+ " lastOpenUrlTime " + lastOpenTime);
		// For example, with lastOpenTime at 10000 a click at 10500 is ignored and moves
		// lastOpenTime to 10500, so rapid taps keep extending the block. The initial 0 lets the
		// first click through.
		if (currentTime - lastOpenTime < minOpenInterval) {
			LogUtils.i(LogUtils.ADTAG, "interval too small ,not show");
			lastOpenTime = currentTime;
			return;
		}
		lastOpenTime = currentTime;
		// Web URLs ending in .mp4 go to a video viewer; other web URLs open SMADPage for a result
		// and log "popad-clicked".
		if (url.startsWith("http://") || url.startsWith("https://")) {
			if (url.endsWith(".mp4")) {
				Intent intentPlayVideo = new Intent(Intent.ACTION_VIEW);
				intentPlayVideo.setDataAndType(Uri.parse(url), "video/mp4");
				startActivity(intentPlayVideo);
			} else {
				Intent adPageIntent = new Intent(PopADActivity.this, SMADPage.class);
				adPageIntent.putExtra("pvid", objectId);
				adPageIntent.putExtra("type", "插屏");
				adPageIntent.putExtra(SMADPage.HAS_HEAD_EXTRA, 1);
				adPageIntent.putExtra("REDIRECT_URI", url);
				adPageIntent.putExtra(SMADPage.LOCATION_ID_KEY, "demo - test");
				adPageIntent.putExtra("from", "pop");
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Map<String, String> params = new HashMap<String, String>();
							params.put("action", "popad-clicked");
							params.put("pvid", objectId);
							String extraParams = HttpUtils.getInstance()
									.getParams(params);
							LogUtils.sendLogWithoutDeviceInfo(
									PopADActivity.this, extraParams, userAgent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
				// The request code 0 result comes back in onActivityResult, which decides whether
				// the pop-up closes.
				startActivityForResult(adPageIntent, 0);

			}
		} else {
			// Other non-web URLs open only when Utils recognises them as Google Play links.
			if (url.startsWith("http://") || url.startsWith("https://")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			} else if (url.startsWith("apk:")) {

			} else {
				if (Utils.isGooglePlayLink(url)) {
					Utils.launchGooglePlay(url, this);
				}
			}
		}
	}

	/**
	 * Pairs with onAttachedToWindow, so the receiver is registered only while the window is
	 * attached.
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		this.unregisterReceiver(clickReceiver);// 注销
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		IntentFilter filter = new IntentFilter();
		filter.addAction("clickad");
		this.registerReceiver(clickReceiver, filter);
	}

	/**
	 * 发送广告广播
	 */
	private void sendAdBroadcast(String action) {
		// objectid lets listeners tell which pop ad the event belongs to.
		Intent intent = new Intent();
		intent.setAction(action);
		intent.putExtra("objectid", objectId);
		sendBroadcast(intent);
	}

	/**
	 * FullScreen ads swallow the back key; otherwise the close broadcast goes out and the default
	 * handling proceeds.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (popAdType == PopAd.PopAdType.FullScreen) {
				return true;
			}
			sendAdBroadcast(Utils.POPADCLOSEDACTION);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Coming back from the ad page sends both close broadcasts. RESULT_OK finishes the pop-up,
	 * while a cancel leaves it showing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent arg) {
		sendAdBroadcast(Utils.ADDETAILFROMBANNERCLOSEDACTION);
		sendAdBroadcast(Utils.POPADCLOSEDACTION);
		switch (resultCode) {
		case RESULT_OK:
			finish();
			break;
		case RESULT_CANCELED:
			break;
		}
	}

	/**
	 * Bridge object exposed to the page's JavaScript.
	 */
	class JSInterface {
		public static final String INTERFACE_JS_OBJECT = "SNMIInterface";

		public JSInterface() {
		}
		
		/**
		 * dismissPop finishes without the POPADCLOSEDACTION broadcast that close() sends.
		 */
		@JavascriptInterface
		public void dismissPop() {
			finish();
		}
	}
}
