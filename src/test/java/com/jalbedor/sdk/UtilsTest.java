package com.jalbedor.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.TypedValue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.AdServerStub;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	private final Application context = RuntimeEnvironment.getApplication();
	private final ConnectivityManager connectivity =
			(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

	@Before
	public void setUp() throws Exception {
		StandIn.reset();
	}

	private static JSONObject decrypt(String body) throws Exception {
		// Request bodies are DES-encrypted hex under Utils.KEY.
		return new JSONObject(AdServerStub.decrypt(body, Utils.KEY));
	}

	@Test
	public void requestBodiesAreEncryptedAndMarkHsLocations() throws Exception {
		// A longitude of 116.4 comes back as the string "116.4". pvid and requestTaskType are
		// passed through as given.
		JSONObject plain = decrypt(Utils.getRequestBody(context, 116.4, 39.9, "app-1", "slot-1", false, "pv-1", "2"));
		assertEquals("app-1", plain.getString("appKey"));
		assertEquals("slot-1", plain.getString("locationID"));
		assertEquals("116.4", plain.getString("longitude"));
		assertEquals("pv-1", plain.getString("pvid"));
		assertEquals("2", plain.getString("requestTaskType"));
		assertEquals(Utils.SDK_VERSION, plain.getInt("sdkVersion"));

		// With the flag set, locationID gets an "HS_" prefix. With zero coordinates here, no
		// longitude is sent. A null slot leaves locationID out entirely.
		JSONObject hs = decrypt(Utils.getRequestBody(context, 0, 0, "app-1", "slot-1", true, null, null));
		assertEquals("HS_slot-1", hs.getString("locationID"));
		assertFalse(hs.has("longitude"));
		assertFalse(decrypt(Utils.getRequestBody(context, 0, 0, "app-1", null, false, null, null)).has("locationID"));
	}

	@Test
	public void networkChecks() {
		// Without ACCESS_NETWORK_STATE granted, the network counts as available.
		assertTrue(Utils.isNetworkAvailable(context));
		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);

		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
		assertTrue(Utils.isNetworkAvailable(context));
		assertFalse(Utils.isWifiAvailable(context));
		// A mobile connection reports its subtype name, a Wi-Fi connection reports "WIFI", and no
		// connection reports "UNKNOWN".
		assertEquals("LTE", Utils.getConnectionType(context));

		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(Utils.isWifiAvailable(context));
		assertEquals("WIFI", Utils.getConnectionType(context));

		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(Utils.isNetworkAvailable(context));
		assertEquals("UNKNOWN", Utils.getConnectionType(context));
	}

	@Test
	public void rawSizesFollowTheDensity() {
		float density = context.getResources().getDisplayMetrics().density;
		// dip scales by density, so 10 dip at density 1.5 is 15 px. px ignores density and works
		// with a null context.
		assertEquals(10 * density, Utils.getRawSize(context, TypedValue.COMPLEX_UNIT_DIP, 10), 0.001);
		assertEquals(7f, Utils.getRawSize(null, TypedValue.COMPLEX_UNIT_PX, 7), 0.001);
	}

	@Test
	public void googlePlayLinksOpenInGooglePlay() {
		// market: links and play.google.com links count, and null does not.
		assertTrue(Utils.isGooglePlayLink("market://details?id=a.b"));
		assertTrue(Utils.isGooglePlayLink("https://play.google.com/store/apps/details?id=a.b"));
		assertFalse(Utils.isGooglePlayLink("http://sdk.adsdk.example/a.b"));
		assertFalse(Utils.isGooglePlayLink(null));

		ResolveInfo play = new ResolveInfo();
		play.activityInfo = new ActivityInfo();
		play.activityInfo.packageName = Utils.GOOGLE_PLAY_PACKAGE_NAME;
		play.activityInfo.name = "com.android.vending.AssetBrowserActivity";
		String link = "market://details?id=a.b";
		// Registering the Play Store's activity lets launchGooglePlay aim the link at that
		// activity's class.
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), play);
		Utils.launchGooglePlay(link, context);
		Intent opened = shadowOf(context).getNextStartedActivity();
		assertEquals(link, opened.getDataString());
		assertEquals("com.android.vending.AssetBrowserActivity", opened.getComponent().getClassName());
	}

	@Test
	public void imagesAreDownloadedIntoTheDownloadFolder() throws Exception {
		byte[] png = Files.readAllBytes(StandIn.ANSWERS.resolve("img/ad.png"));
		String forAd = Utils.downloadImageByUrlForAd(context, "http://sdk.adsdk.example/img/ad.png");
		// The file lands in the download folder with its .png ending kept. A picture the server
		// lacks gives null.
		assertTrue(forAd.startsWith(Utils.getDownloadFolder(context, false)) && forAd.endsWith(".png"));
		assertArrayEquals(png, Files.readAllBytes(Paths.get(forAd)));
		assertArrayEquals(png, Files.readAllBytes(Paths.get(
				Utils.downloadImageByUrl(context, "http://sdk.adsdk.example/img/ad.png", null))));
		assertNull(Utils.downloadImageByUrlForAd(context, "http://sdk.adsdk.example/img/missing.png"));
	}

	@Test
	public void gzipRoundTrips() throws Exception {
		assertEquals("广告 ad", new String(Utils.unGZIP(Utils.gzip("广告 ad")), StandardCharsets.UTF_8));
		try {
			// Input that is not gzip must throw.
			Utils.unGZIP("plain".getBytes(StandardCharsets.UTF_8));
			fail("not gzip");
		} catch (Exception expected) {
		}
	}

	@Test
	public void saveFileAppendsToTheLogOnlyWhenStorageIsMounted() throws Exception {
		// The folder path ends with a separator, so "log.txt" is appended to it directly.
		File log = new File(Utils.getDownloadFolder(context, true) + "log.txt");
		Utils.saveFile(context, null, "first");
		Utils.saveFile(context, null, "second");
		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		// Each save appends a line of timestamp, colon and text, ended by CRLF.
		assertTrue(text.matches("(?s)[-0-9 :]+:first\r\n[-0-9 :]+:second\r\n"));

		// With storage unmounted, nothing is appended.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Utils.saveFile(context, null, "third");
		assertEquals(text, new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void resourceIdsAreFoundByName() {
		assertEquals(R.xml.file_paths, Utils.getResourseIdByName("com.jalbedor.sdk", "xml", "file_paths"));
		// An unknown name or an unknown package both give 0.
		assertEquals(0, Utils.getResourseIdByName("com.jalbedor.sdk", "xml", "missing"));
		assertEquals(0, Utils.getResourseIdByName("com.example.none", "xml", "file_paths"));
	}
}
