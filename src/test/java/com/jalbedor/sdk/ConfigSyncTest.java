package com.jalbedor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigSyncTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		StandIn.reset();
	}

	@Test
	public void fetchesStoresAndReturnsTheConfig() {
		URLListContent urls = URLUtils.getURLList(context, System.currentTimeMillis(), "test-agent");
		assertEquals("http://sdk.adsdk.example/v10/android/log", urls.logurl);
		// 600000 ms is the 10-minute interval that the refresh test steps around.
		assertEquals(600000L, urls.syncafter);
		assertEquals("POST", StandIn.requests("/v10/android/config").get(0).method);

		// With fetching off, the stored config is read back and no second request is made.
		assertEquals(urls.burl, URLUtils.getURLList(context, 0, false, "test-agent").burl);
		assertEquals(1, StandIn.requests("/config").size());
	}

	@Test
	public void storedConfigIsRefreshedInTheBackgroundOnceTheIntervalHasPassed() throws Exception {
		long now = System.currentTimeMillis();
		URLUtils.getURLList(context, now, "ua");
		// At 599 s the interval has not passed: the stored config comes back and nothing is
		// fetched.
		assertNotNull(URLUtils.getURLList(context, now + 599000, "ua"));
		StandIn.settle();
		assertEquals(1, StandIn.requests("/config").size());

		// At 601 s the stored config is still returned at once, while a refresh runs in the
		// background.
		assertNotNull(URLUtils.getURLList(context, now + 601000, "ua"));
		StandIn.await("/config", 2);
	}

	@Test
	public void withoutFetchingOnlyTheStoredOneIsRead() throws Exception {
		// Nothing is stored yet and fetching is off, so there is nothing to return.
		assertNull(URLUtils.getURLList(context, 0, false, "ua"));
		StandIn.settle();
		assertEquals(0, StandIn.requests("/config").size());
	}

	@Test
	public void syncUrlListForUrlFetchesByGet() {
		URLListContent urls = URLUtils.syncUrlListForUrl(context);
		assertEquals("http://sdk.adsdk.example/v10/android/popad", urls.popadurl);
		assertEquals("GET", StandIn.requests("/config").get(0).method);
	}

	@Test
	public void aResponseCodeOtherThanZeroGivesNull() throws Exception {
		StandIn.answer("v10/android/config", "{\"ResponseCode\":\"1\"}");
		assertNull(URLUtils.getURLList(context, System.currentTimeMillis(), "ua"));
		// A non-zero ResponseCode also leaves no stored config behind.
		assertNull(URLUtils.getURLListContent(context));
	}
}
