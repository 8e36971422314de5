package com.jalbedor.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

/**
 * 以对话框展示插屏广告页
 */
public class InsertDialog {

	private final Activity activity;
	private int width;
	private int height;
	private String pvid;
	private String page;

	public InsertDialog(Activity activity) {
		this.activity = activity;
	}

	public InsertDialog setWidth(int width) {
		this.width = width;
		return this;
	}

	public InsertDialog setHeight(int height) {
		this.height = height;
		return this;
	}

	public InsertDialog setPvid(String pvid) {
		this.pvid = pvid;
		return this;
	}

	public InsertDialog setPage(String page) {
		this.page = page;
		return this;
	}

	/**
	 * Builds a new untitled Dialog on every call. Width and height are in dp and converted to
	 * pixels. Call setPage first, because page is loaded as inline HTML with JavaScript enabled.
	 */
	public void show(boolean cancelable, boolean canceledOnTouchOutside) {
		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadData(page, "text/html;charset=utf-8", null);
		dialog.setContentView(webView, new ViewGroup.LayoutParams(
				(int) Utils.getRawSize(activity, TypedValue.COMPLEX_UNIT_DIP, width),
				(int) Utils.getRawSize(activity, TypedValue.COMPLEX_UNIT_DIP, height)));
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
		dialog.show();
	}
}
