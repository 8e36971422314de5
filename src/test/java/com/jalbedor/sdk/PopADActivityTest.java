package com.jalbedor.sdk;

import static com.jalbedor.sdk.PopAdTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PopADActivityTest {

	private static final String PAGE = "<html><body>ad</body></html>";
	private final Application context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		StandIn.reset();
	}

	private Intent fitSize() {
		// Width and height are the fit-size page size; the size test runs at xhdpi.
		return new Intent(context, PopADActivity.class).putExtra("page", PAGE).putExtra("width", 300)
				.putExtra("height", 250).putExtra("objectid", "pop-1");
	}

	private PopADActivity open(Intent intent) {
		return Robolectric.buildActivity(PopADActivity.class, intent).setup().get();
	}

	private List<String> broadcasts() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(context).getBroadcastIntents()) {
			actions.add(intent.getAction() + ":" + intent.getStringExtra("objectid"));
		}
		return actions;
	}

	private Intent click(PopADActivity activity, String url) {
		WebView page = find(activity.getWindow().getDecorView(), WebView.class);
		// The page client takes over every link, so each click ends in an activity start of its
		// own.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void fitSizeShowsThePageWithACloseButton() {
		PopADActivity activity = open(fitSize().putExtra("objectid", "pop-shown"));
		WebView page = find(activity.getWindow().getDecorView(), WebView.class);
		assertEquals(PAGE, shadowOf(page).getLastLoadData().data);
		RelativeLayout.LayoutParams size = (RelativeLayout.LayoutParams) page.getLayoutParams();
		assertEquals("600x500, margins 60", size.width + "x" + size.height + ", margins " + size.topMargin);
		ImageView close = find(activity.getWindow().getDecorView(), ImageView.class);
		assertNotNull(((BitmapDrawable) close.getDrawable()).getBitmap());
		// The shown log carries the objectid.
		StandIn.awaitBody("/v10/android/log", "popad-shown", "pop-shown");

		close.performClick();
		assertTrue(activity.isFinishing());
		// Closing finishes the activity and sends one popadclosed with the objectid.
		assertEquals("[popadclosed:pop-shown]", broadcasts().toString());
	}

	@Test
	public void backSendsPopadClosed() {
		PopADActivity activity = open(fitSize());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(broadcasts().contains("popadclosed:pop-1"));
	}

	@Test
	public void fullScreenShowsThePictureReportsOpensTheLinkAndClosesItself() throws Exception {
		File picture = new File(Utils.getDownloadFolder(context, true) + "full.png");
		Files.copy(StandIn.ANSWERS.resolve("img/ad.png"), picture.toPath());
		// Width and height of -1 give the full-screen picture layout.
		PopADActivity activity = open(new Intent(context, PopADActivity.class).putExtra("width", -1)
				.putExtra("height", -1).putExtra("objectid", "full-1").putExtra("imgsrc", picture.getPath())
				.putExtra("displayreporturl", "http://sdk.adsdk.example/report/d1～")
				.putExtra("clickreporturl", "http://sdk.adsdk.example/report/c1～http://sdk.adsdk.example/report/c2～")
				.putExtra("link", "http://sdk.adsdk.example/landing"));
		ImageView image = find(activity.getWindow().getDecorView(), ImageView.class);
		assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
		// The picture file is deleted once loaded.
		assertFalse(picture.exists());
		StandIn.await("/report/d1", 1);
		context.sendBroadcast(new Intent("clickad").putExtra("adobjectid", "full-1"));
		shadowOf(Looper.getMainLooper()).idle();

		image.performClick();
		// The click report extra holds two urls split on "～"; both are requested.
		StandIn.await("/report/c", 2);
		// The landing page is opened off the click, so its start is waited for.
		StandIn.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(SMADPage.class.getName(), page.getComponent().getClassName());
		assertEquals("http://sdk.adsdk.example/landing", page.getStringExtra("REDIRECT_URI"));

		// popadclosed goes out 5 s after the click, and the activity finishes one second later.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(broadcasts().contains("popadclosed:full-1"));
		assertFalse(activity.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void clicksGoWhereTheirLinkSays() {
		Intent page = click(open(fitSize()), "http://sdk.adsdk.example/landing");
		assertEquals(SMADPage.class.getName(), page.getComponent().getClassName());
		// The landing page is told the ad type and that it came from a pop ad.
		assertEquals("插屏", page.getStringExtra("type"));
		assertEquals("pop", page.getStringExtra("from"));
		// The clicked broadcast carries no objectid.
		assertEquals("[popadclicked:null]", broadcasts().toString());
		StandIn.awaitBody("/v10/android/log", "popad-clicked");

		Intent video = click(open(fitSize()), "http://sdk.adsdk.example/clip.mp4");
		// An mp4 link opens as video rather than in the landing page.
		assertEquals("video/mp4", video.getType());

		// market links go straight to ACTION_VIEW.
		Intent market = click(open(fitSize()), "market://details?id=com.example.app");
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.example.app", market.getDataString());
	}

	@Test
	public void aDeeplinkThatResolvesIsOpenedWithItsReports() {
		Intent deeplink = new Intent(Intent.ACTION_VIEW, Uri.parse("exampleapp://open"));
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "com.example.app";
		info.activityInfo.name = "com.example.app.Main";
		// Registering a resolver makes the deeplink resolve, and a click then opens it instead of
		// the landing page.
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(deeplink, info);

		PopADActivity activity = open(fitSize().putExtra("dplink", "exampleapp://open")
				.putExtra("deeplink", "http://sdk.adsdk.example/report/dl～"));
		Intent opened = click(activity, "http://sdk.adsdk.example/landing");
		assertEquals("exampleapp://open", opened.getDataString());
		// Opening a deeplink also finishes the activity and sends its report.
		assertTrue(activity.isFinishing());
		StandIn.await("/report/dl", 1);
	}

	@Test
	public void anAppAdDownloads() {
		// Action "2" makes a click download through DownloadManager and finish the activity.
		PopADActivity activity = open(fitSize().putExtra("action", "2"));
		click(activity, "http://sdk.adsdk.example/app.apk");
		assertTrue(activity.isFinishing());
		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		// The enqueue happens off the main thread, so it is waited for.
		StandIn.until(() -> shadowOf(manager).getRequestCount() == 1);
	}
}
