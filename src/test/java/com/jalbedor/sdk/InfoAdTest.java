package com.jalbedor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServerStub;

@RunWith(RobolectricTestRunner.class)
public class InfoAdTest {

	private final Application context = RuntimeEnvironment.getApplication();

	/** Keeps what the callback got, and on which looper. */
	static class Result implements InfoCallBack {
		InfoAd.InfoItem item;
		boolean failed;
		Looper looper;

		public void success(InfoAd.InfoItem item) {
			this.item = item;
			looper = Looper.myLooper();
		}

		public void fail() {
			failed = true;
			looper = Looper.myLooper();
		}
	}

	@Before
	public void setUp() throws Exception {
		StandIn.reset();
	}

	@Test
	public void loadAdDeliversTheParsedFeedAdsOnTheMainThread() throws Exception {
		// Line breaks after commas check that parsing does not rely on a one-line answer.
		StandIn.answer("v10/android/feedsad", StandIn.stored("v10/android/feedsad").replace(",\"", ",\n\""));
		Result result = new Result();
		new InfoAd(context).loadAd(context, "app-1", "slot-1", result);
		StandIn.until(() -> result.looper != null);
		// The callback must arrive on the main looper.
		assertSame(Looper.getMainLooper(), result.looper);

		// The feed request is decrypted with its own key, not the hs ad's or the log's.
		JSONObject request = new JSONObject(AdServerStub.decrypt(
				AdServerStub.requestJson(StandIn.requests("/feedsad").get(0).body), "changeme"));
		assertEquals("app-1", request.getString("appKey"));
		assertEquals("slot-1", request.getString("locationID"));

		assertEquals("feed-1", result.item.pvid);
		InfoAd.InfoItem.AdItem ad = result.item.ads.get(0);
		assertEquals("An app", ad.title);
		assertEquals(2, ad.imglist.size());
		assertEquals("2", ad.action);
		assertEquals(Arrays.asList("http://sdk.adsdk.example/report/feed-installstart"), ad.installstart);
		// The deeplink report keeps its trailing "～" while installstart is split into a list.
		assertEquals("http://sdk.adsdk.example/report/feed-deeplink～", ad.deeplinkReportStr);
		assertEquals(2, ad.clickUrls.size());
		assertEquals(1, ad.impressionUrls.size());
		assertEquals("http://sdk.adsdk.example/report/feed-downloadstart～",
				Ad.getInfoAdDownLoadAndInstallData(context, "feed-1").downloadstart);
	}

	@Test
	public void loadAdAlsoLoadsAndShowsTheHsAd() throws Exception {
		new InfoAd(context).loadAd(context, "app-1", "slot-1", new Result());
		JSONObject request = new JSONObject(AdServerStub.decrypt(
				AdServerStub.requestJson(StandIn.await("/v10/android/hsad", 1).get(0).body), AdServerStub.REQUEST_KEY));
		// The hs ad asks for the slot id prefixed with "HS_".
		assertEquals("HS_slot-1", request.getString("locationID"));
		// A loaded hs ad is reported and its landing page opened with no click from the test.
		StandIn.await("/report/hs-imp", 1);
		Intent page = shadowOf(context).getNextStartedActivity();
		assertEquals(SMADPage.class.getName(), page.getComponent().getClassName());
		assertEquals("http://sdk.adsdk.example/hs-landing", page.getStringExtra("REDIRECT_URI"));
	}

	@Test
	public void aBadAnswerFails() throws Exception {
		StandIn.answer("v10/android/feedsad", "not json");
		// A code of 1 from the hs ad means no page may be opened.
		StandIn.answer("v10/android/hsad", "{\"code\":1}");
		Result result = new Result();
		new InfoAd(context).loadAd(context, "app-1", "slot-1", result);
		StandIn.until(() -> result.failed);
		assertNull(result.item);
		// Settling before the check lets a late page start still be caught.
		StandIn.settle();
		assertNull(shadowOf(context).getNextStartedActivity());
	}

	@Test
	public void reportsSendTheirUrlsDisplayAndClickOnlyOnce() throws Exception {
		InfoAd.InfoItem item = new InfoAd(context).parseResponse(context, StandIn.stored("v10/android/feedsad"));
		item.reportDisplay();
		item.reportDisplay();
		// Only the first click reports; its coordinates fill the last click url as
		// sx=1&sy=2&ex=3&ey=4.
		item.reportClick(new String[] {"1", "2", "3", "4"});
		item.reportClick(new String[] {"5", "6", "7", "8"});
		item.reportdeeplink();
		item.reportdownloadstart();
		item.reportdownloadcomplete();
		item.reportinstallstart();
		item.reportinstallcomplete();
		StandIn.await("/report/feed-click-last?sx=1&sy=2&ex=3&ey=4", 1);
		StandIn.await("/report/feed-imp", 1);
		StandIn.settle();
		// Display is reported once though called twice; the two click requests are the ad's two
		// click urls from the first call.
		assertEquals(1, StandIn.requests("/report/feed-imp").size());
		assertEquals(2, StandIn.requests("/report/feed-click").size());
		for (String event : new String[] {"deeplink", "downloadstart", "downloadcomplete", "installstart", "installcomplete"}) {
			assertEquals(event, 1, StandIn.requests("/report/feed-" + event).size());
		}
	}
}
