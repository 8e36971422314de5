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
	public void requestScheduleFollowsTheStoredInterval() {
		// With nothing stored, 59999 is the first time at which a request is due.
		assertTrue(NotificationUtils.checkShouldRequestNotification(context, 59999));
		assertFalse(NotificationUtils.checkShouldRequestNotification(context, 59998));
		NotificationUtils.saveNotificationRequestTimeStamp(1000, context);
		NotificationUtils.saveSyncAterTimeStamp(5000, context);
		// Once stored, a request is due at stamp + interval: 1000 + 5000 = 6000.
		assertFalse(NotificationUtils.checkShouldRequestNotification(context, 5999));
		assertTrue(NotificationUtils.checkShouldRequestNotification(context, 6000));
	}

	@Test
	public void checkListKeepsTenWithoutRepeats() {
		// Eleven names, pkg.aa to pkg.ak, then pkg.ak again.
		for (int i = 0; i < 11; i++) {
			NotificationUtils.saveCheckPkgList("pkg.a" + (char) ('a' + i), context);
		}
		NotificationUtils.saveCheckPkgList("pkg.ak", context);
		String[] list = NotificationUtils.getCheckPkgList(NotificationUtils.getCheckPkgListString(context));
		// Only the last ten are kept, so pkg.aa drops out, and the repeat is not added twice.
		assertEquals(10, list.length);
		assertEquals("pkg.ab", list[0]);
		assertEquals("pkg.ak", list[9]);

		// Removing the first and the last leaves pkg.ac to pkg.aj.
		NotificationUtils.removeInstalledPkgName("pkg.ab", context);
		NotificationUtils.removeInstalledPkgName("pkg.ak", context);
		list = NotificationUtils.getCheckPkgList(NotificationUtils.getCheckPkgListString(context));
		assertEquals(8, list.length);
		assertEquals("pkg.ac", list[0]);
		assertEquals("pkg.aj", list[7]);

		// a name that is part of a listed one is a name of its own
		NotificationUtils.saveCheckPkgList("pkg.a", context);
		NotificationUtils.removeInstalledPkgName("pkg.ad", context);
		assertEquals("pkg.ac;pkg.ae;pkg.af;pkg.ag;pkg.ah;pkg.ai;pkg.aj;pkg.a",
				String.join(";", NotificationUtils.getCheckPkgList(NotificationUtils.getCheckPkgListString(context))));
		// Removing pkg.a must not cut it out of the names that start with it.
		NotificationUtils.removeInstalledPkgName("pkg.a", context);
		assertEquals("pkg.ac;pkg.ae;pkg.af;pkg.ag;pkg.ah;pkg.ai;pkg.aj",
				String.join(";", NotificationUtils.getCheckPkgList(NotificationUtils.getCheckPkgListString(context))));
		// A blank string gives an empty array rather than one empty name.
		assertArrayEquals(new String[0], NotificationUtils.getCheckPkgList("  "));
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
