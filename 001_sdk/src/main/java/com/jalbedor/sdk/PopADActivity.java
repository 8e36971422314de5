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
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.jalbedor.sdk.PopAd.PopAdType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PopADActivity extends Activity {

	private WebView webView;
	private ImageView imgAdBody;
	private ImageView imgClose;
	private long lastOpenUrlTime = 0;
	private long openUrlInterval = 1000;
	
	private String page = "";
	private String pvid = "";
	private String picSrc = "";
	private String clickReportUrl = "";
	private String displayReportUrl = "";
	private String link = "";
	private PopAdType adType = PopAdType.FitSize;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = this.getIntent();
		int width = intent.getIntExtra("width", 300);
		int height = intent.getIntExtra("height", 300);
		page = intent.getStringExtra("page");
		pvid = intent.getStringExtra("objectid");
		if (intent.hasExtra("imgsrc")) {
			picSrc = intent.getStringExtra("imgsrc");
		}
		if (intent.hasExtra("clickreporturl")) {
			clickReportUrl = intent.getStringExtra("clickreporturl");
		}
		if (intent.hasExtra("displayreporturl")) {
			displayReportUrl = intent.getStringExtra("displayreporturl");
		}
		if (intent.hasExtra("link")) {
			adType = PopAdType.FullScreen;
			link = intent.getStringExtra("link");
		}

		// 整个布局
		RelativeLayout ll = new RelativeLayout(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		ll.setLayoutParams(params);
		ll.setGravity(Gravity.CENTER);
		ll.setId(100000000);

		// 关闭按钮
		imgClose = new ImageView(this);
		RelativeLayout.LayoutParams adBodyParams = null;
		// This is always false, so full-screen ads are always shown through the ImageView and the
		// WebView branch is never taken for them.
		final boolean isShowByWebView = false;
		//全屏情况
		if (width == -1) {
			imgClose.setVisibility(View.GONE);
			this.setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);	
			if (isShowByWebView) {
				webView = new WebView(this);
			} else {
				imgAdBody = new ImageView(this);
			}
			adBodyParams = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			Handler handel = new Handler();
			//五秒自动关闭
			handel.postDelayed(new Runnable() {
				@Override
				public void run() {
					closeActivity();
				}
				
			}, 5000);
		} else {
			webView = new WebView(this);
			ll.setBackgroundColor(Color.BLACK);
			ll.getBackground().setAlpha(180);
			// Width and height arrive in dip and are converted to pixels, for example 300 dip
			// becomes 600 px at density 2.
			adBodyParams = new RelativeLayout.LayoutParams(
					(int)Util.getRawSize(this, TypedValue.COMPLEX_UNIT_DIP, width), (int)Util.getRawSize(this, TypedValue.COMPLEX_UNIT_DIP, height));
			this.setTheme(android.R.style.Theme_Dialog);
			this.setTheme(android.R.style.Theme_Translucent_NoTitleBar);
			adBodyParams.topMargin = (int)Util.getRawSize(this, TypedValue.COMPLEX_UNIT_DIP, 30);
		}
		if (webView != null) {
			webView.setId(100000);
			webView.setLayoutParams(adBodyParams);
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);// 关闭缓存
			webSettings.setSupportMultipleWindows(true);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, final String url) {
					if (!isSendedClicked) {
						Intent intent_broad = new Intent();
						intent_broad.setAction("popadclicked");
						sendBroadcast(intent_broad);
						isSendedClicked = true;
					}
					if (url.startsWith("apk:")) {
						return true;
					}
					doOpenUrl(url);
					return true;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					LogUtils.i("AD_LOG_TAG",
							"BannerAdView load fail url " + failingUrl);
					super.onReceivedError(view, errorCode, description,
							failingUrl);
				}

				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
				}

			});
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onCreateWindow(WebView view,
						final boolean dialog, final boolean userGesture,
						final Message resultMsg) {
					WebView href = new WebView(view.getContext());
					href.setWebViewClient(new WebViewClient() {
						@Override
						public void onPageStarted(WebView view, String url,
								Bitmap favicon) {
							super.onPageStarted(view, url, favicon);
							doOpenUrl(url);
						}
					});
					WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
					transport.setWebView(href);
					resultMsg.sendToTarget();
					return true;
				}

			});
			webView.setVerticalScrollBarEnabled(false);
			webView.setHorizontalScrollBarEnabled(false);
			webView.addJavascriptInterface(new JSInterface(), JSInterface.INTERFACE_JS_OBJECT);
		}
		

		// The picture is decoded before the file is deleted further down. Deleting it first would
		// leave the bitmap empty.
		if (imgAdBody != null) {
			imgAdBody.setId(100000);
			imgAdBody.setLayoutParams(adBodyParams);
			imgAdBody.setImageBitmap(BitmapFactory.decodeFile(picSrc));
			imgAdBody.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Report URLs are joined with the full-width tilde "～", not the ASCII
							// "~".
							String[] urls = clickReportUrl.split("～");
							for (String url : urls) {
								LogUtils.sendReportHttpRequest(PopADActivity.this, url);
							}
							// This runs on a worker thread, yet doOpenUrl starts activities and
							// updates the click state.
							doOpenUrl(link);
						}
					}).start();
					
				}
			});
			//发送展示报告
			new Thread(new Runnable() {
				@Override
				public void run() {
					String[] urls = displayReportUrl.split("～");
					for (String url : urls) {
						if (url.trim().length() > 0) {
							LogUtils.sendReportHttpRequest(PopADActivity.this, url);
						}
					}
				}
			}).start();
			//删除当前显示的全屏广告
			try {
				File file = new File(picSrc);
				if (file.exists()) {
					file.delete();
				}
			} catch (Exception exp) {
				
			}
			//清除全屏广告
			try {
				Ad.clearPopAd(this, PopAdType.FullScreen);
			} catch (Exception exp) {
				
			}
		}

		

		// 关闭按钮
		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
				(int)Util.getRawSize(this, TypedValue.COMPLEX_UNIT_DIP, 30),
				(int)Util.getRawSize(this, TypedValue.COMPLEX_UNIT_DIP, 30));
		closeParams.rightMargin = (int)Util.getRawSize(this, TypedValue.COMPLEX_UNIT_DIP, -15);
		closeParams.topMargin = (int)Util.getRawSize(this, TypedValue.COMPLEX_UNIT_DIP, 15);
		// The close button is anchored to whichever body view exists, and both body views use id
		// 100000.
		if (webView != null) {
			closeParams.addRule(RelativeLayout.ALIGN_RIGHT, webView.getId());
		} else {
			closeParams.addRule(RelativeLayout.ALIGN_RIGHT, imgAdBody.getId());
		}
		if (width != -1) {
			imgClose.setLayoutParams(closeParams);
			imgClose.setScaleType(ScaleType.FIT_XY);
			String imgCloseBase64 = ResUtils.popADCloseString;
			imgClose.setImageBitmap(ResUtils.stringtoBitmap(imgCloseBase64));
			imgClose.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					closeActivity();
				}
			});
		}

		

		if (webView != null) {

			webView.loadData(page, "text/html;charset=utf-8", null);
			ll.addView(webView);
		}

		if (imgAdBody != null) {
			ll.addView(imgAdBody);
			imgAdBody.setScaleType(ScaleType.FIT_XY);
		}
		if (width != -1) {
			ll.addView(imgClose);
		}

		this.setContentView(ll);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("action", "popad-shown"));
					params.add(new BasicNameValuePair("pvid", pvid));
					LogUtils.sendLogWithoutDeviceInfo(PopADActivity.this, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	private void closeActivity() {
		sendBroadCast("popadclosed");
		if (adType.equals(PopAdType.FullScreen)) {
			Handler handel = new Handler();
			//延迟一秒finish
			handel.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
				
			}, 1000);
		} else {
			finish();
		}
	}
	
	
	private ADBroad popADBroad = new ADBroad() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("addetailclosedforpopad".equals(action)) {
				sendBroadCast("addetailclosedforpopad");
				finish();
			}
		}
	};
	
	
	
	boolean isSendedClicked = false;
	/**
	 * The "popadclicked" broadcast goes out at most once per activity instance. Opens within 1000
	 * ms of the previous call are dropped, and a dropped call still resets the timer.
	 */
	private void doOpenUrl(final String url) {
		
		if (!isSendedClicked) {
			Intent intent_broad = new Intent();
			intent_broad.setAction("popadclicked");
			sendBroadcast(intent_broad);
			isSendedClicked = true;
		}
		
		long currentTime = System.currentTimeMillis();
		LogUtils.i("AD_LOG_TAG", "currentTime " + currentTime
				+ " lastOpenUrlTime " + lastOpenUrlTime);
		if (currentTime - lastOpenUrlTime < openUrlInterval) {
			LogUtils.i("AD_LOG_TAG", "interval too small ,not show");
			lastOpenUrlTime = currentTime;
			return;
		}
		lastOpenUrlTime = currentTime;
		String clickType = "InApp";
		// An http(s) URL ending in ".mp4" goes to an external video viewer; any other http(s) URL
		// opens in SMADPage.
		if (url.startsWith("http://") || url.startsWith("https://")) {
			if (url.endsWith(".mp4")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), "video/mp4");
				startActivity(i);
			} else {
				Intent intent1 = new Intent(this, SMADPage.class);
				intent1.putExtra("pvid", pvid);
				intent1.putExtra("has_head", 1);
				intent1.putExtra("REDIRECT_URI", url);
				intent1.putExtra("location_id_key", "demo - test");
				intent1.putExtra("from", "pop");
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("action",
									"popad-clicked"));
							params.add(new BasicNameValuePair("pvid", pvid));
							LogUtils.sendLogWithoutDeviceInfo(PopADActivity.this,
									params);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();

				this.startActivityForResult(intent1, 0);
			}
		} else if (url.startsWith("http://") || url.startsWith("https://")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		} else {
			// "apk:" links are deliberately ignored here, as they are in shouldOverrideUrlLoading.
			if (url.startsWith("apk:")) {

			} else if (Util.isGooglePlayLink(url)) {
				Util.launchGooglePlay(url, this);
			}

		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// This has to mirror the registration in onAttachedToWindow; unregistering a receiver that
		// was never registered throws.
		unregisterReceiver(bannerBroad);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("clickad");
		registerReceiver(bannerBroad, intentFilter);
	}

	private ClickInvokeBroad bannerBroad = new ClickInvokeBroad() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("adobjectid")) {
				String adobjectid = intent.getStringExtra("adobjectid");
				if (adobjectid.equals(pvid) && webView != null) {
					// webView is null for the full-screen image ad, which has no page to click.
					webView.loadUrl("javascript:_OnSmClick()");
				}
			}
		}
	};

	private void sendBroadCast(String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.putExtra("objectid", pvid);
		sendBroadcast(intent);
	}

	/**
	 * Back always sends "popadclosed", but it only closes the activity when the ad is not
	 * full-screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			sendBroadCast("popadclosed");
			//不能返回
			if (adType == PopAdType.FullScreen) {
				return true;
			}
			
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Any return from the detail page broadcasts both closed events, but only RESULT_OK finishes
	 * this activity.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		sendBroadCast("addetailclosedforbanner");
		sendBroadCast("popadclosed");
		switch (resultCode) {
		case RESULT_OK:
			finish();
			break;
		default:
			break;
		}
	}

	class JSInterface {
		public static final String INTERFACE_JS_OBJECT = "SNMIInterface";
		
		public JSInterface() {
			
		}
		
		/**
		 * Exposed to page script as SNMIInterface so the page can close the pop-up.
		 */
		@JavascriptInterface
		public void dismissPop()
		{
			finish();
		}
	}	
	
}
