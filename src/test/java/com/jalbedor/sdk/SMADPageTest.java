package com.jalbedor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SMADPageTest {

	private static final String URL = "http://sdk.adsdk.example/landing";
	private final Application context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		StandIn.reset();
	}

	private SMADPage open(Intent intent) {
		return Robolectric.buildActivity(SMADPage.class, intent).setup().get();
	}

	private Intent page() {
		return new Intent(context, SMADPage.class).putExtra("REDIRECT_URI", URL);
	}

	/**
	 * Reads private fields by name, so renaming a field in SMADPage breaks these tests only at run
	 * time.
	 */
	private static View view(SMADPage page, String name) {
		return ReflectionHelpers.getField(page, name);
	}

	private static WebView webView(SMADPage page) {
		return (WebView) view(page, "webView");
	}

	@Test
	public void opensTheRedirectUriUnderItsHeader() {
		// HAS_HEAD_EXTRA 1 shows the header and hides the floating close button. The title is
		// placed to the right of the header's close button.
		SMADPage page = open(page().putExtra(SMADPage.HAS_HEAD_EXTRA, 1).putExtra("pushid", "push-head"));
		assertEquals(URL, shadowOf(webView(page)).getLastLoadedUrl());
		assertEquals(View.VISIBLE, view(page, "headerLayout").getVisibility());
		assertEquals(View.GONE, view(page, "webCloseButton").getVisibility());
		int[] titleRules = ((RelativeLayout.LayoutParams) view(page, "titleView").getLayoutParams()).getRules();
		assertEquals(view(page, "headerCloseButton").getId(), titleRules[RelativeLayout.RIGHT_OF]);
		// Opening the page logs showdetail-start with the pushid.
		StandIn.awaitBody("/v10/android/log", "showdetail-start", "push-head");
	}

	@Test
	public void withoutHeaderTheCloseButtonFloatsWhereItIsTold() {
		// "RB" puts the floating close button at the parent's right and bottom.
		SMADPage page = open(page().putExtra(SMADPage.CLOSE_BTN_LOCATION, "RB"));
		View close = view(page, "webCloseButton");
		assertEquals(View.VISIBLE, close.getVisibility());
		assertEquals(View.GONE, view(page, "headerLayout").getVisibility());
		int[] rules = ((RelativeLayout.LayoutParams) close.getLayoutParams()).getRules();
		assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_RIGHT]);
		assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
	}

	@Test
	public void opensAViewUri() {
		// With no REDIRECT_URI, the ACTION_VIEW data URI is loaded, query included.
		SMADPage page = open(new Intent(Intent.ACTION_VIEW, Uri.parse(URL + "?v=1")).setClass(context, SMADPage.class));
		assertEquals(URL + "?v=1", shadowOf(webView(page)).getLastLoadedUrl());
		assertFalse(page.isFinishing());
	}

	@Test
	public void anErrorShowsTheErrorViewAndRetryReloads() {
		SMADPage page = open(page());
		WebView web = webView(page);
		// An error blanks the page and shows the error view. Retry hides the view and loads the
		// original URL again.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", URL);
		assertEquals(View.VISIBLE, view(page, "errorLayout").getVisibility());
		assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());

		view(page, "retryView").performClick();
		assertEquals(View.GONE, view(page, "errorLayout").getVisibility());
		assertEquals(URL, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void theConfigsScriptRunsWhenThePageFinishes() {
		// The configs are fetched first, so the page has a script to run. It gets called with the
		// pvid once the page finishes.
		URLUtils.getURLList(context, System.currentTimeMillis(), "ua");
		SMADPage page = open(page().putExtra("pvid", "pv-9"));
		WebView web = webView(page);
		shadowOf(web).getWebViewClient().onPageFinished(web, URL);
		assertEquals("javascript:_smReport(\"pvid=pv-9\")", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void closingTellsWhereThePageCameFrom() {
		// "from" picks the broadcast sent on close: pop gives addetailclosedforpopad with objid as
		// objectid, and banner gives addetailclosedforbanner.
		SMADPage page = open(page().putExtra("from", "pop").putExtra("objid", "pop-1").putExtra(SMADPage.HAS_HEAD_EXTRA, 1));
		view(page, "headerCloseButton").performClick();
		assertTrue(page.isFinishing());
		Intent sent = shadowOf(context).getBroadcastIntents().get(0);
		assertEquals("addetailclosedforpopad", sent.getAction());
		assertEquals("pop-1", sent.getStringExtra("objectid"));

		SMADPage banner = open(page().putExtra("from", "banner"));
		banner.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(banner.isFinishing());
		assertEquals("addetailclosedforbanner", shadowOf(context).getBroadcastIntents().get(1).getAction());
	}

	@Test
	public void downloadsFromThePageFollowTheType() throws Exception {
		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		// While ISDOWN is false, neither a banner-type download nor an untyped download enqueues
		// anything.
		download(open(page().putExtra("type", "banner")));
		download(open(page()));
		StandIn.settle();
		assertEquals(0, shadowOf(manager).getRequestCount());

		// ISDOWN is static, so it is put back in finally to keep later tests unaffected.
		AdResponse.ISDOWN = true;
		try {
			download(open(page().putExtra("type", "banner")));
			StandIn.until(() -> shadowOf(manager).getRequestCount() == 1);
		} finally {
			AdResponse.ISDOWN = false;
		}
		// This type downloads even with ISDOWN false, finishes the page and logs
		// downstartindetailpage.
		SMADPage page = open(page().putExtra("type", "插屏"));
		download(page);
		StandIn.until(() -> shadowOf(manager).getRequestCount() == 2);
		assertTrue(page.isFinishing());
		StandIn.awaitBody("/v10/android/log", "downstartindetailpage");
	}

	private static void download(SMADPage page) {
		shadowOf(webView(page)).getDownloadListener().onDownloadStart("http://sdk.adsdk.example/app.apk",
				"ua", "", "application/vnd.android.package-archive", 10);
	}
}
