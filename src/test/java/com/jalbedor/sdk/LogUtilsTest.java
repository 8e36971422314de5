package com.jalbedor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.net.URLDecoder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServerStub;
import stubs.AdServerStub.Request;

@RunWith(RobolectricTestRunner.class)
public class LogUtilsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		StandIn.reset();
	}

	@Test
	public void sendLogPostsTheEncryptedEventToTheLogUrl() throws Exception {
		LogUtils.sendLog(context, LogUtils.LOG_CLICK, "detail-1");
		Request request = StandIn.await("/v10/android/log", 1).get(0);
		// The log body is encrypted JSON; its key is not the feed request's.
		JSONObject log = new JSONObject(AdServerStub.decrypt(AdServerStub.requestJson(request.body), "CHANGEME"));
		assertEquals("Click", log.getString("LogType"));
		assertEquals("detail-1", log.getString("LogDetail"));
		assertEquals("com.jalbedor.sdk", log.getString("packagename"));
	}

	@Test
	public void actionLogsGoWithoutDeviceInfo() throws Exception {
		LogUtils.sendActionLogByThread(context, "showdetail", "pvid", "p-1");
		Request request = StandIn.await("/v10/android/log", 1).get(0);
		// Action logs are URL-encoded plain JSON rather than encrypted.
		JSONObject log = new JSONObject(URLDecoder.decode(request.body, "UTF-8"));
		assertEquals("showdetail", log.getString("action"));
		assertEquals("p-1", log.getString("pvid"));
		assertFalse(log.has("IMEI"));
	}

	@Test
	public void nothingIsSentWithoutALogTypeOrALogUrl() throws Exception {
		// An empty log type returns before the config is even fetched.
		LogUtils.sendLog(context, "", "detail");
		// The single config request comes after this answer drops the log url, so neither later
		// call has a url to post to.
		StandIn.answer("v10/android/config",
				StandIn.stored("v10/android/config").replace("http://sdk.adsdk.example/v10/android/log", ""));
		LogUtils.sendLogWithoutDeviceInfo(context, "action=x", "ua");
		LogUtils.sendLog(context, LogUtils.LOG_INIT, null);
		StandIn.settle();
		assertEquals(1, StandIn.requests("/config").size());
		assertEquals(0, StandIn.requests("/v10/android/log").size());
	}

	@Test
	public void eachGivenReportUrlIsRequested() {
		LogUtils.sendReportHttpRequest(context, "http://sdk.adsdk.example/report/one", null);
		assertEquals("GET", StandIn.requests("/report/one").get(0).method);

		LogUtils.reportDownloadAndInstall(context, new String[] {
				"http://sdk.adsdk.example/report/two", "", "http://sdk.adsdk.example/report/three" });
		LogUtils.reportDownloadAndInstall(context, null);
		StandIn.await("/report/t", 2);
	}
}
