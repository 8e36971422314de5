package com.jalbedor.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbedor.sdk.utils.FileDownLoadUtils;
import com.jalbedor.sdk.utils.HttpUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class SMADPage extends Activity {
	public static final String URL_EXTRA = "extra_url";

	public static final String HAS_HEAD_EXTRA = "has_head";
	public static final String PROVERB_STRING = "proverb_string";
	public static final String CLOSE_BTN_LOCATION = "close_btn_location";

	private LinearLayout rootLayout; // 根布局
	private RelativeLayout headerLayout; // 头部布局
	private ImageView headerCloseButton; // 头部关闭按钮
	private TextView titleView;// 头部标题显示的view

	private WebView webView; // WebView
	private LinearLayout errorLayout;//加载异常的时候的布局
	private TextView errorTextView;//网络异常时候的提示
	private TextView retryView;//重新加载按钮
	private static final String retryLabel = "点我重新加载";
	private static final String networkErrorText = "网络信号不佳，无法打开网页";
	private ImageView webCloseButton; // WebView的关闭按钮

	private static final String blankUrl = "about:blank";
	private String redirect_url;
	public final static String ADP_PARAM_KEY = "adp_param_key";
	public final static String LOCATION_ID_KEY = "location_id_key";
	private String adpParam;
	private String locationId;
	private String pushId;//记录日志用的id
	private String pvId;//记录日志用的id
	private View spareView;

	private String fromSource = null;
	private String objectId = null;
	private String adType;
	private static String userAgent;

	private SMPageHandler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userAgent = Utils.getDefaultUserAgentString(this);
		handler = new SMPageHandler(this);
		// 设置功能窗口
		getWindow().requestFeature(Window.FEATURE_PROGRESS);// 启动水平进度条
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

		Intent intent = getIntent();
		adType=intent.getStringExtra("type");
		if(TextUtils.isEmpty(intent.getStringExtra("REDIRECT_URI")) && intent.getData() == null){
			finish();
			return;
		}
		if (intent.hasExtra("from")) {
			fromSource = intent.getStringExtra("from");
		}

		if (intent.hasExtra("pushid")) {
			pushId = intent.getStringExtra("pushid");
		}
		if (intent.hasExtra("pvid")) {
			pvId = intent.getStringExtra("pvid");
		}
		if (intent.hasExtra("objid")) {
			objectId = intent.getStringExtra("objid");
		}


		String action = intent.getAction();
		if (action != null) {
			if (action.equals(Intent.ACTION_VIEW)) {
				openFromUri(intent);
			} else {
				openFromIntent(intent);
			}
		} else {
			openFromIntent(intent);
		}
		adpParam = intent.getStringExtra(ADP_PARAM_KEY);
		locationId = intent.getStringExtra(LOCATION_ID_KEY);
		reportShowDetail(pushId);

	}

	@SuppressLint("SetJavaScriptEnabled")
	private void openFromUri(Intent intent) {
		Uri uri = intent.getData();
		if (uri == null) {
			return;
		}
		buildLayout();
		setContentView(rootLayout);
		loadPage(1, uri.toString());
	}

	/**
	 * 创建布局
	 */
	private void buildLayout() {
		// rootLayout
		rootLayout = new LinearLayout(this);
		LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		rootLayout.setLayoutParams(rootLayoutParams);
		rootLayout.setOrientation(LinearLayout.VERTICAL);

		// headerLayout
		headerLayout = new RelativeLayout(this);
		LayoutParams headerLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, (int) Utils.getRawSize(this, TypedValue.COMPLEX_UNIT_DIP, 54));
		headerLayout.setLayoutParams(headerLayoutParams);
		headerLayout.setBackgroundColor(Color.parseColor("#3898f2"));

		//header关闭按钮
		headerCloseButton = new ImageView(this);
		LayoutParams headerCloseButtonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		headerCloseButtonParams.leftMargin = 5;
		headerCloseButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		headerCloseButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
		headerCloseButton.setLayoutParams(headerCloseButtonParams);
		headerCloseButton.setContentDescription(null);
		headerCloseButton.setScaleType(ScaleType.FIT_XY);

		headerCloseButton.setImageBitmap(ResUtils.stringtoBitmap(ResUtils.closeBtnImgString));
		headerCloseButton.setId(View.generateViewId());
		headerCloseButton.setVisibility(View.GONE);
		headerLayout.addView(headerCloseButton);

		// titleView展示网页标题的view
		titleView = new TextView(this);
		LayoutParams titleViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
		titleViewParams.leftMargin = (int) Utils.getRawSize(this, TypedValue.COMPLEX_UNIT_DIP, 10);
		titleViewParams.addRule(RelativeLayout.RIGHT_OF, headerCloseButton.getId());
		titleView.setLayoutParams(titleViewParams);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		titleView.setSingleLine(true);
		titleView.setText("正在努力加载中...");
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		titleView.setMaxEms(10);
		headerLayout.addView(this.titleView);

		RelativeLayout contentLayout = new RelativeLayout(this);
		LayoutParams contentLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		contentLayout.setLayoutParams(contentLayoutParams);

		// webView
		webView = new WebView(this);
		LayoutParams webViewLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		webView.setLayoutParams(webViewLayoutParams);

		//webView关闭按钮
		webCloseButton = new ImageView(this);
		LayoutParams webCloseButtonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		webCloseButtonParams.leftMargin = (int) Utils.getRawSize(this, TypedValue.COMPLEX_UNIT_DIP, 5);
		webCloseButtonParams.topMargin = (int) Utils.getRawSize(this, TypedValue.COMPLEX_UNIT_DIP, 5);
		webCloseButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		webCloseButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		webCloseButton.setLayoutParams(webCloseButtonParams);
		webCloseButton.setContentDescription(null);
		webCloseButton.setScaleType(ScaleType.FIT_XY);

		webCloseButton.setImageBitmap(ResUtils.stringtoBitmap(ResUtils.closeBtnImgString));

		//当网络无法连接等异常的时候的页面
		errorLayout = new LinearLayout(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		errorLayout.setLayoutParams(params);
		errorLayout.setOrientation(LinearLayout.VERTICAL);
		errorLayout.setVisibility(View.GONE);
		errorLayout.setBackgroundColor(Color.WHITE);
		errorLayout.setGravity(Gravity.CENTER);
		//提示文本
		errorTextView = new TextView(this);
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		errorTextView.setLayoutParams(textParams);
		errorTextView.setTextColor(Color.BLACK);
		errorTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

		retryView = new TextView(this);
		LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		retryParams.leftMargin = (int) Utils.getRawSize(this, TypedValue.COMPLEX_UNIT_DIP, 8);
		retryView.setLayoutParams(retryParams);
		retryView.setTextColor(Color.parseColor("#4F87E8"));
		retryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

		errorLayout.addView(errorTextView);
		errorLayout.addView(retryView);
		contentLayout.addView(webView);
		contentLayout.addView(errorLayout);
		contentLayout.addView(webCloseButton);

		//addView
		rootLayout.addView(headerLayout);
		rootLayout.addView(contentLayout);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				webView.goBack();
				return true;
			}
			// 返回键退出
			sendCloseBroadcast();
			setResult(RESULT_OK, new Intent());
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 如果是插屏或banner点击的详情页，则在关闭的时候发送消息给主界面告诉广告页面已经关闭
	 * */
	private void sendCloseBroadcast(){
		if(!TextUtils.isEmpty(fromSource)) {
			Intent intent = new Intent();
			if(!TextUtils.isEmpty(objectId)){
				intent.putExtra("objectid", objectId);
			}
			if (fromSource.equals("pop")) {
				intent.setAction(Utils.ADDETAILFROMPOPCLOSEDACTION);
				sendBroadcast(intent);
			} else if (fromSource.equals("banner")) {
				intent.setAction(Utils.ADDETAILFROMBANNERCLOSEDACTION);
				sendBroadcast(intent);
			}
		}
	}

	private void loadPage(int hasHead, final String url) {

		//延迟10秒后headerCloseButton可以直接关闭页面
		final View header = headerLayout;
		this.handler.postDelayed(new Runnable() {
			public void run() {
				headerCloseButton.setVisibility(View.VISIBLE);
			}
		}, 10000L);
		if (hasHead == 1) {
			header.setVisibility(View.VISIBLE);
			webCloseButton.setVisibility(View.GONE);
		} else {
			header.setVisibility(View.GONE);
			webCloseButton.setVisibility(View.VISIBLE);
		}
		String close_btn_location = getIntent().getStringExtra(CLOSE_BTN_LOCATION);

		if ((hasHead == 0) && (close_btn_location != null)) {
			RelativeLayout.LayoutParams closelocation = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			if (close_btn_location.equals(Utils.CLOSE_BUTTON_LOCATION_LEFT_BOTTOM)) {
				closelocation.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				closelocation.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			} else if (close_btn_location.equals(Utils.CLOSE_BUTTON_LOCATION_LEFT_TOP)) {
				closelocation.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				closelocation.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			} else if (close_btn_location.equals(Utils.CLOSE_BUTTON_LOCATION_RIGHT_BOTTOM)) {
				closelocation.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				closelocation.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			} else if (close_btn_location.equals(Utils.CLOSE_BUTTON_LOCATION_RIGHT_TOP)) {
				closelocation.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				closelocation.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			} else {
				closelocation.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				closelocation.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
			closelocation.leftMargin = 5;
			closelocation.topMargin = 5;
			this.webCloseButton.setLayoutParams(closelocation);
		}

		// 设置关闭按钮关闭时候点击事件
		headerCloseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendCloseBroadcast();
				setResult(RESULT_OK, new Intent());
				SMADPage.this.finish();
			}
		});
		webCloseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendCloseBroadcast();
				setResult(RESULT_OK, new Intent());
				SMADPage.this.finish();
			}
		});

		WebSettings webSettings = this.webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		// 显示缩放按钮
		webSettings.setBuiltInZoomControls(true);
		// 适应窗口
		webSettings.setUseWideViewPort(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用webview的缓存
		webView.getSettings().setJavaScriptEnabled(true);

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl
			) {
				errorLayout.setVisibility(View.VISIBLE);
				webView.loadUrl(blankUrl);
				webView.setVisibility(View.GONE);
				headerCloseButton.setVisibility(View.VISIBLE);
				android.util.Log.e("url","shouldOverrideUrlLoading: "+url);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
			{
				handler.cancel();
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{	super.onPageFinished(view, url);
				try {
					URLListContent content = URLUtils.getURLList(getApplicationContext(),
							System.currentTimeMillis(), false, userAgent);
					if(content!=null&&!TextUtils.isEmpty(content.djs)) {
						String djs = content.djs;
						if (!TextUtils.isEmpty(pushId)) {
							webView.loadUrl("javascript:" + djs.replace("|||", "pushid=" + pushId));
						} else if (!TextUtils.isEmpty(pvId)) {
							webView.loadUrl("javascript:" + djs.replace("|||", "pvid=" + pvId));
						}
					}
					android.util.Log.e("url","shouldOverrideUrlLoading: "+url);
				}catch(Exception e){

				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url == null) {
					return false;
				}
				Uri.parse(url).getHost();
				//处理不是httpURL的URL
				if (!url.startsWith("http:") && !url.startsWith("https:")) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse(url)));
					} catch (ActivityNotFoundException anfe) {
						Log.w("MoPub",
								"Unable to start activity for " + url
										+ ". Ensure that your phone can handle this intent.");
					}
					android.util.Log.e("url","shouldOverrideUrlLoading: "+url);
					return true;
				}

				view.loadUrl(url);
				return true;
			}

		});
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype, long contentLength) {
				if (TextUtils.isEmpty(url)) {
					return;
				}
				switch(adType == null ? "" : adType){
					case "开屏":
						startDownload(url, "splash");
						break;
					case "banner":
						if(!AdResponse.ISDOWN){
							return;
						}
						startDownload(url, "banner");
						break;
					case "插屏":
						startDownload(url, "interstitial");
						break;
					default:
						return;
				}
				Toast.makeText(SMADPage.this, "开始下载", Toast.LENGTH_SHORT).show();
				SMADPage.this.setResult(RESULT_OK, new Intent());
				SMADPage.this.finish();
			}
		});


		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				final Activity activity = ((Activity) view.getContext());
				activity.setTitle("Loading...");
				activity.setProgress(newProgress * 100);

				if (newProgress == 100) {
					activity.setTitle(view.getUrl());
				}
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				titleView.setText(title);
				headerCloseButton.setVisibility(View.VISIBLE);
			}
		});
		webView.getSettings().setDomStorageEnabled(true);

		String databasePath = webView.getContext().getDir("database",
				Context.MODE_PRIVATE).getPath();
		webView.getSettings().setDatabasePath(databasePath);

		webView.loadUrl(url);
		errorTextView.setText(networkErrorText);
		retryView.setText(retryLabel);
		retryView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				errorLayout.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
				if (url == null) {
					webView.loadUrl(blankUrl);
				} else {
					webView.loadUrl(url);
				}
			}
		});
	}

	/**
	 * 下载文件并上报
	 * @param url
	 */
	private void startDownload(String url, String source) {
		AdResponse data = new AdResponse();
		data.setPVID(pvId);
		new FileDownLoadUtils(this).downloadFile(getApplicationContext(),
				url, FileDownLoadUtils.DOWNLOAD_BY_MANAGER, source, data);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("pushid", pushId);
					if (TextUtils.isEmpty(pushId)) {
						map.put("pushid", "banner");
					}
					map.put("action", "downstartindetailpage");
					String params = HttpUtils.getInstance().getParams(map);
					LogUtils.sendLogWithoutDeviceInfo(getApplicationContext(), params, userAgent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}).start();
	}
	@SuppressLint("SetJavaScriptEnabled")
	private void openFromIntent(Intent intent) {
		buildLayout();
		setContentView(rootLayout);

		int hasHead = getIntent().getIntExtra(HAS_HEAD_EXTRA, 0);
		loadPage(hasHead, intent.getStringExtra("REDIRECT_URI"));
	}

	/**
	 * 开始打开详情页面
	 * */
	private void reportShowDetail(String pushId){
		Map<String, String> map = new HashMap<String, String>();
		map.put("action", "showdetail-start");
		if (TextUtils.isEmpty(pushId)) {
			map.put("pushid", "banner");
		} else {
			map.put("pushid", pushId);
		}
		final String params = HttpUtils.getInstance().getParams(map);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					LogUtils.sendLogWithoutDeviceInfo(getApplicationContext(), params, userAgent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}).start();
	}

	/**
	 * 打开详情页完成上报
	 * */
	private void reportDetailDone(String pushid, String pvid){
		Map<String, String> map = new HashMap<String, String>();
		map.put("action", "showdetail-done");
		if(!TextUtils.isEmpty(pvid)){
			map.put("pvid", pvid);
		}else{
			map.put("pushid", pushid);
		}
		final String params = HttpUtils.getInstance().getParams(map);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					LogUtils.sendLogWithoutDeviceInfo(getApplicationContext(), params, userAgent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
	}
	static class SMPageHandler extends Handler{
		WeakReference<Activity> activityRef;
		public SMPageHandler(Activity activity){
			this.activityRef = new WeakReference<Activity>(activity);
		}
	}
}
