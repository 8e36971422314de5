package com.jalbedor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.net.URLDecoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServerStub.Request;

/**
 * Each test runs against StandIn, which setUp resets so answers and recorded requests do not carry
 * over between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AdViewTest {

	private final Application context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		StandIn.reset();
	}

	@Test
	public void loadsTheBannerStoresItsIntervalAndSchedulesTheNext() throws Exception {
		// The stored answer's SyncAfter is cut to 200 ms so the scheduled second load happens
		// while the test is still waiting.
		StandIn.answer("v10/android/banner/plain",
				StandIn.stored("v10/android/banner/plain").replace("\"SyncAfter\":600000", "\"SyncAfter\":200"));
		AdView banner = new AdView(context, "plain");
		banner.loadNextAd();
		StandIn.until(() -> "http://sdk.adsdk.example/banner-page".equals(shadowOf(banner).getLastLoadedUrl()));
		assertEquals("POST", StandIn.requests("/v10/android/banner").get(0).method);

		// the next load, after the 200 ms the answer gave, stops the schedule for an hour
		StandIn.answer("v10/android/banner/plain", "{\"Detail\":{\"IsShow\":0,\"SyncAfter\":3600000}}");
		StandIn.await("/v10/android/banner", 2);
		// The cached interval must take the value from the second answer, not keep the value from
		// the first.
		StandIn.until(() -> BannerInformationCache.getSyncAterTimeStamp(context) == 3600000L);
	}

	@Test
	public void aThirdPartyIsAskedAndItsAnswerPostedBack() throws Exception {
		AdView banner = new AdView(context, "thirdparty");
		banner.loadNextAd();
		StandIn.until(() -> "http://sdk.adsdk.example/thirdparty-page".equals(shadowOf(banner).getLastLoadedUrl()));
		Request thirdParty = StandIn.requests("/thirdparty").get(0);
		// The slot value comes from the stored answer, with its space form-encoded as "+".
		assertEquals("GET http://sdk.adsdk.example/thirdparty?slot=top+banner", thirdParty.method + " " + thirdParty.url);
		Request back = StandIn.requests("/v10/android/banner/back").get(0);
		// The body posted back is form-encoded, so it is decoded before comparing.
		assertEquals("ra=<ad id=\"tp-1\"/>\n", URLDecoder.decode(back.body, "UTF-8"));
		assertEquals(3600000L, BannerInformationCache.getSyncAterTimeStamp(context));
	}

	@Test
	public void aThirdPartyCanBeAskedByPost() throws Exception {
		StandIn.answer("v10/android/banner/thirdparty",
				StandIn.stored("v10/android/banner/thirdparty").replace("\"get\"", "\"post\""));
		new AdView(context, "thirdparty").loadNextAd();
		Request thirdParty = StandIn.await("/thirdparty", 1).get(0);
		assertEquals("POST slot=top+banner", thirdParty.method + " " + thirdParty.body);
	}

	@Test
	public void answersThatCannotBeParsed() throws Exception {
		// Non-JSON input returns null, but JSON without a Detail field throws RequestException.
		assertNull(new RequestGeneralAd("plain").parse("not json", false, context));
		try {
			new RequestGeneralAd("plain").parse("{\"PVID\":\"x\"}", false, context);
			fail("no Detail");
		} catch (RequestException expected) {
		}
	}
}
