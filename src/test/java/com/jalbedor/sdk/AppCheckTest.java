package com.jalbedor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Process;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import stubs.AdServerStub.Request;

@RunWith(RobolectricTestRunner.class)
public class AppCheckTest {

	private final Application context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Request counts below assume nothing recorded by an earlier test is left over.
		StandIn.reset();
	}

	@Test
	public void withoutAnAppIdAndSecretTheAppIsEnded() {
		Utils.initSDK(context);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// Without credentials the process is killed at once, yet a log is still posted.
		StandIn.awaitBody("/v10/android/log", "");
		// The app check request is never made when the id or secret is missing.
		assertEquals(0, StandIn.requests("app_verify").size());
	}

	@Test
	public void theAppCheckServerRefusesAndTheAppIsEnded() {
		Utils.saveStringPreference(context, "dx", "app_id", "app-1");
		Utils.saveStringPreference(context, "dx", "app_secret", "secret-1");
		Utils.initSDK(context);
		Request verify = StandIn.await("/emp-ws/Enabler/app_verify", 1).get(0);
		assertEquals("POST http://203.0.113.5/emp-ws/Enabler/app_verify", verify.method + " " + verify.url);
		// The sign is the MD5 of the app id and secret joined by "$", e.g. "app-1$secret-1".
		assertTrue(verify.body.contains("<app_id>app-1</app_id><sign>" + LogUtils.getMD5String("app-1$secret-1") + "</sign>"));
		// The kill follows the server's answer, so it is waited for rather than asserted at once.
		StandIn.until(() -> ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void showingAPopUpAdUploadsTheApiCallRecord() {
		Utils.saveStringPreference(context, "dx", "app_id", "app-1");
		Utils.saveStringPreference(context, "dx", "app_secret", "secret-1");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// in a zone where it is now 15:00, the hour a 12-hour clock would send as 03
		TimeZone zone = TimeZone.getDefault();
		// An offset of (15 - utcHour) hours puts local time at 15:xx; at 09 UTC that is +6 h, at
		// 20 UTC -5 h.
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(new SimpleTimeZone((15 - utcHour) * 3600000, "afternoon"));
		try {
			new PopAd(activity, PopAd.PopAdType.FitSize, new PopAdTest.Events(), false).showPopAD();
		} finally {
			// The default zone is JVM-wide, so it is put back even if showing the ad throws.
			TimeZone.setDefault(zone);
		}
		Request upload = StandIn.await("/emp-ws/Enabler/sdk_data_upld", 1).get(0);
		assertTrue(upload.url.startsWith("http://203.0.113.5/"));
		assertTrue(upload.body.contains("<app_id>app-1</app_id><sdk_id>900031</sdk_id><sign>"
				+ LogUtils.getMD5String("app-1$900031$secret-1")));
		assertTrue(upload.body.contains("<api_id>900031.2900184</api_id>"));
		// call_time is yyyyMMddHHmmss, so characters 8 to 10 hold the hour.
		String callTime = upload.body.replaceAll(".*<call_time>(\\d{14})</call_time>.*", "$1");
		// ">= 15" lets the hour tick over before the upload; a 12-hour "03" fails.
		assertTrue(callTime, Integer.parseInt(callTime.substring(8, 10)) >= 15);
	}
}
