package com.jalbedor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.jalbedor.sdk.utils.HttpUtils;
import com.jalbedor.sdk.utils.QTUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServerStub.Request;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Before
	public void setUp() throws Exception {
		StandIn.reset();
	}

	@Test
	public void qtLinksCarryTheirChannel() {
		// Only the bxptk scheme counts as a QT link; the channel is its id parameter.
		assertTrue(QTUtils.isQT("bxptk://channel?id=7"));
		assertFalse(QTUtils.isQT("http://sdk.adsdk.example/?id=7"));
		assertEquals("7", QTUtils.getChannelId("bxptk://channel?id=7"));
	}

	@Test
	public void httpUtilsGetsPostsAndBuildsParams() throws Exception {
		HttpUtils http = HttpUtils.getInstance();
		assertEquals("ok", http.get("http://sdk.adsdk.example/report/get"));
		// Neither a path the stub has no answer for nor a string that is not a URL throws; both
		// give null.
		assertNull(http.get("http://sdk.adsdk.example/nothing"));
		assertNull(http.get("nothing"));

		Map<String, String> params = new LinkedHashMap<String, String>();
		// An empty map gives an empty string, with no separator.
		assertEquals("", http.getParams(params));
		params.put("action", "shown");
		params.put("pvid", "p 1&x=2");
		// Values are percent-encoded with a space as %20, not "+": "p 1&x=2" becomes
		// p%201%26x%3D2.
		assertEquals("action=shown&pvid=p%201%26x%3D2", http.getParams(params));
		String json = http.getJsonParams(params);
		// The JSON form keeps the value unencoded.
		assertEquals("p 1&x=2", new JSONObject(json).getString("pvid"));

		assertEquals("ok", http.post("http://sdk.adsdk.example/report/post", json));
		Request post = StandIn.requests("/report/post").get(0);
		// The post body is the JSON URL-encoded, so it is decoded before comparing.
		assertEquals("POST " + json, post.method + " " + URLDecoder.decode(post.body, "UTF-8"));
		// An empty or malformed URL gives null.
		assertNull(http.post("", json));
		assertNull(http.post("nothing", json));
	}

	@Test
	public void sdkHandlerCallsTheRightCallback() {
		final List<Object> calls = new ArrayList<Object>();
		SdkHandler handler = new SdkHandler();
		InfoAd.InfoItem item = new InfoAd(RuntimeEnvironment.getApplication()).new InfoItem(null);
		InfoCallBack info = new InfoCallBack() {
			public void success(InfoAd.InfoItem got) { calls.add(got); }
			public void fail() { calls.add("info fail"); }
		};
		InitCallBack init = new InitCallBack() {
			public void success() { calls.add("init success"); }
			public void fail() { calls.add("init fail"); }
		};
		SdkHandler.ResBean bean = handler.new ResBean();
		bean.callback = info;
		bean.item = item;
		// what 1 calls success and what 0 calls fail, for both an info bean and an init callback;
		// what 2 calls nothing.
		for (int what = 1; what >= 0; what--) {
			handler.handleMessage(Message.obtain(handler, what, bean));
			handler.handleMessage(Message.obtain(handler, what, init));
		}
		handler.handleMessage(Message.obtain(handler, 2, init));
		// Order: info success with the item, init success, info fail, init fail.
		assertSame(item, calls.get(0));
		assertEquals("[init success, info fail, init fail]", calls.subList(1, 4).toString());
		assertEquals(4, calls.size());
	}
}
