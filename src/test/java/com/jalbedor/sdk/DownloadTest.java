package com.jalbedor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import com.jalbedor.sdk.bean.PopAdObject;
import com.jalbedor.sdk.download.ContantData;
import com.jalbedor.sdk.download.InfoadDown;
import com.jalbedor.sdk.utils.FileDownLoadUtils;
import com.jalbedor.sdk.utils.ToolsUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	private static final String APK_URL = "http://sdk.adsdk.example/app.apk";
	private final Application context = RuntimeEnvironment.getApplication();
	private final DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

	@Before
	public void setUp() throws Exception {
		StandIn.reset();
	}

	/** Enqueues a download the way the SDK does and gives back its id, once it is recorded. */
	private long download(String source, Object data) {
		// The new request's id is taken to be the count before enqueueing, which holds while the
		// manager numbers requests from zero in order.
		final int before = shadowOf(manager).getRequestCount();
		new FileDownLoadUtils(context).downloadFile(context, APK_URL, FileDownLoadUtils.DOWNLOAD_BY_MANAGER, source, data);
		// The record is written off the calling thread; adName reads 0 until it is there.
		StandIn.until(() -> ToolsUtils.unarchiveInt(context, "ad" + before, "adName", 0) != 0);
		return before;
	}

	/** An apk of the SDK's own package: the resource apk that the build makes. */
	private static void completeAsApk(String path) throws Exception {
		Properties config = new Properties();
		// Robolectric's test config names the resource apk, whose package is this SDK's own.
		config.load(DownloadTest.class.getResourceAsStream("/com/android/tools/test_config.properties"));
		new File(path).getParentFile().mkdirs();
		// REPLACE_EXISTING because several tests write the same path.
		Files.copy(Paths.get(config.getProperty("android_resource_apk")), Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Hands a broadcast to the manifest receiver that resolves it, as the system does: Robolectric's
	 * own delivery leaves out the receivers' data schemes.
	 */
	private void deliver(Intent intent) throws Exception {
		List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
		// Exactly one receiver must match, so the test knows which one handled the intent.
		assertEquals(1, receivers.size());
		((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(context, intent);
	}

	@Test
	public void browserModeOpensTheUrl() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new FileDownLoadUtils(activity).downloadFile(activity, APK_URL, FileDownLoadUtils.DOWNLOAD_FOR_BROWSER, "splash", null);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(APK_URL, opened.getDataString());
	}

	@Test
	public void managerModeEnqueuesRecordsAndReportsTheStart() {
		// The pop ad is requested first; its pop-downloadstart report is awaited below.
		Ad.requestPopAd(context, PopAd.PopAdType.FitSize, "ua");
		long id = download("interstitial", null);
		String path = ContantData.PATH + "/app.apk";
		assertEquals(Uri.fromFile(new File(path)), shadowOf(shadowOf(manager).getRequest(id)).getDestination());
		assertEquals(APK_URL, shadowOf(shadowOf(manager).getRequest(id)).getUri().toString());
		// The destination path is stored under the download id.
		assertEquals(path, ToolsUtils.unarchiveData(context, id + "", "path", ""));
		// adName codes by source, as these tests show: interstitial 2, banner 3, infoAd 4.
		assertEquals(2, ToolsUtils.unarchiveInt(context, "ad" + id, "adName", 0));
		StandIn.await("/report/pop-downloadstart", 1);
	}

	@Test
	public void eachAdKindIsRecordedWithItsReports() throws Exception {
		InfoAd.InfoItem item = new InfoAd(context).parseResponse(context, StandIn.stored("v10/android/feedsad"));
		Ad.saveInfoAdDownLoadAndInstallData(context, item);
		long id = download("infoAd", item);
		assertEquals(4, ToolsUtils.unarchiveInt(context, "ad" + id, "adName", 0));
		StandIn.await("/report/feed-downloadstart", 1);
		// The feed pvid is kept under the download id in the info_pvid store.
		assertEquals("feed-1", ToolsUtils.unarchiveData(context, "info_pvid", id + "", ""));

		id = download("banner", new AdResponse());
		assertEquals(3, ToolsUtils.unarchiveInt(context, "ad" + id, "adName", 0));
	}

	@Test
	public void aFileNameThatLeavesTheFolderIsRefused() throws Exception {
		// A URL whose last segment is ".." would name a file outside the download folder.
		new FileDownLoadUtils(context).downloadFile(context, "http://sdk.adsdk.example/..",
				FileDownLoadUtils.DOWNLOAD_BY_MANAGER, "splash", null);
		// Settling first means a count of 0 shows the download was refused, not just not yet made.
		StandIn.settle();
		assertEquals(0, shadowOf(manager).getRequestCount());
	}

	@Test
	public void doApkOpensTheInstallerThroughTheFileProvider() throws Exception {
		String path = ContantData.PATH + "/app.apk";
		completeAsApk(path);
		FileDownLoadUtils.doApk(context, path, null);
		Intent installer = shadowOf(context).getNextStartedActivity();
		assertEquals("content://com.jalbedor.sdk.fileprovider/download/app.apk", installer.getDataString());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// The file mode is changed off the calling thread, so it is waited for; 755 reads
		// rwxr-xr-x.
		StandIn.until(() -> new File(path).canExecute());
		assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(Paths.get(path))));
	}

	@Test
	public void finishedDownloadsAndInstallsAreReported() throws Exception {
		Ad.requestPopAd(context, PopAd.PopAdType.FitSize, "ua");
		long id = download("interstitial", null);
		// The downloaded file is made a real apk so that its package name, stored below, can be
		// read from it.
		completeAsApk(ContantData.PATH + "/app.apk");

		// A completed download reports completion, reports install start and opens the installer.
		context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		StandIn.await("/report/pop-downloadcomplete", 1);
		StandIn.await("/report/pop-installstart", 1);
		assertEquals("com.jalbedor.sdk", ToolsUtils.unarchiveData(context, "com.jalbedor.sdk", "com.jalbedor.sdk", ""));
		assertEquals("content://com.jalbedor.sdk.fileprovider/download/app.apk",
				shadowOf(context).getNextStartedActivity().getDataString());
		// The adName record is cleared once the download is handled.
		assertEquals(0, ToolsUtils.unarchiveInt(context, "ad" + id, "adName", 0));

		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.jalbedor.sdk"));
		// PACKAGE_ADDED is delivered twice; install complete is reported only the first time.
		deliver(added);
		StandIn.await("/report/pop-installcomplete", 1);
		deliver(added);
		StandIn.settle();
		assertEquals(1, StandIn.requests("/report/pop-installcomplete").size());
	}

	@Test
	public void installStartIsReportedForEachAdKindWhoseFlagIsSet() throws Exception {
		Ad.requestPopAd(context, PopAd.PopAdType.FullScreen, "ua");
		InfoadDown.isSplash = "splash";
		InfoadDown.isinfo = "info";
		InfoadDown.ispopad = "popad";
		InfoadDown.isbanner = "banner";
		InfoadDown.is_Splash2 = InfoadDown.is_info2 = InfoadDown.is_popad2 = true;
		// Each report url ends with "～", the separator the report lists use.
		InfoadDown.installstart = "http://sdk.adsdk.example/report/info-installstart～";
		PopAdObject.installstart1 = "http://sdk.adsdk.example/report/popad-installstart～";
		InfoadDown.installstart1 = "http://sdk.adsdk.example/report/banner-installstart～";
		try {
			// The full-screen pop ad and the three flagged kinds report; banner has no flag set
			// and sends nothing.
			ToolsUtils.doApk(context, "app.apk", null);
			StandIn.await("/report/full-installstart", 1);
			StandIn.await("/report/info-installstart", 1);
			StandIn.await("/report/popad-installstart", 1);
			assertFalse(InfoadDown.is_Splash2 || InfoadDown.is_info2 || InfoadDown.is_popad2);

			ToolsUtils.doApk(context, "app.apk", null);
			StandIn.settle();
			// A second doApk finds the flags cleared and adds no reports.
			assertEquals(3, StandIn.requests("-installstart").size());
		} finally {
			// These fields are static, so they are cleared for the tests that follow.
			InfoadDown.isSplash = InfoadDown.isinfo = InfoadDown.ispopad = InfoadDown.isbanner = null;
			InfoadDown.installstart = InfoadDown.installstart1 = PopAdObject.installstart1 = null;
		}
	}

	@Test
	public void toolsUtilsSavesAnImageThatIsReadOnce() throws Exception {
		String image = Utils.getDownloadFolder(context, true) + "saved.png";
		ToolsUtils.saveImg(image, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		assertTrue(ToolsUtils.imgExist(image));
		// Reading the image deletes it: afterwards it neither exists nor loads.
		assertEquals(4, ToolsUtils.getImg(image).getWidth());
		assertFalse(ToolsUtils.imgExist(image));
		assertNull(ToolsUtils.getImg(image));
	}
}
