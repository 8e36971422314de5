package com.jalbedor.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationUtilsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void runsWithTheSdkManifest() {
		assertEquals("com.jalbedor.sdk", context.getPackageName());
	}

	@Test
	public void requestScheduleFollowsTheStoredInterval() {
		assertTrue(NotificationUtils.checkShouldRequestNotification(context, 59999));
		assertFalse(NotificationUtils.checkShouldRequestNotification(context, 59998));
		NotificationUtils.saveNotificationRequestTimeStamp(1000, context);
		NotificationUtils.saveSyncAterTimeStamp(5000, context);
		assertFalse(NotificationUtils.checkShouldRequestNotification(context, 5999));
		assertTrue(NotificationUtils.checkShouldRequestNotification(context, 6000));
	}

	@Test
	public void checkListKeepsTenWithoutRepeats() {
		for (int i = 0; i < 11; i++) {
			NotificationUtils.saveCheckPkgList("pkg.a" + (char) ('a' + i), context);
		}
		NotificationUtils.saveCheckPkgList("pkg.ak", context);
		String[] list = NotificationUtils.getCheckPkgList(NotificationUtils.getCheckPkgListString(context));
		assertEquals(10, list.length);
		assertEquals("pkg.ab", list[0]);
		assertEquals("pkg.ak", list[9]);

		NotificationUtils.removeInstalledPkgName("pkg.ab", context);
		NotificationUtils.removeInstalledPkgName("pkg.ak", context);
		list = NotificationUtils.getCheckPkgList(NotificationUtils.getCheckPkgListString(context));
		assertEquals(8, list.length);
		assertEquals("pkg.ac", list[0]);
		assertEquals("pkg.aj", list[7]);
		assertArrayEquals(new String[0], NotificationUtils.getCheckPkgList("  "));
	}

	@Test
	public void downloadStartTimeAndLastTaskTypeAreKept() {
		assertEquals(-1L, NotificationUtils.getDownStartTime(context));
		assertEquals("0", NotificationUtils.getLastTaskType(context));
		NotificationUtils.saveDownloadStartTime(42L, context);
		NotificationUtils.saveLastTaskType("3", context);
		assertEquals(42L, NotificationUtils.getDownStartTime(context));
		assertEquals("3", NotificationUtils.getLastTaskType(context));
	}

	@Test
	public void packageFileInTheDownloadFolder() throws Exception {
		assertFalse(NotificationUtils.isHavePkgInSD("app.apk", context));
		assertTrue(new File(Utils.getDownloadFolder(context, true) + "app.apk").createNewFile());
		assertTrue(NotificationUtils.isHavePkgInSD("app.apk", context));
		NotificationUtils.removePkgInSD("app.apk", context);
		assertFalse(NotificationUtils.isHavePkgInSD("app.apk", context));
	}
}
