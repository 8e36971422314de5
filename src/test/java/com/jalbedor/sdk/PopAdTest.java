package com.jalbedor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jalbedor.sdk.utils.ToolsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Every test runs against the one server started by StandIn, so each test resets that shared state
 * in setUp.
 */
@RunWith(RobolectricTestRunner.class)
public class PopAdTest {

	/** Records the listener's calls in order. */
	static class Events implements PopADListener {
		/**
		 * Assertions compare the whole list, so both the order and the number of listener calls
		 * matter.
		 */
		final List<String> calls = new ArrayList<String>();

		public void popADClosed() { calls.add("closed"); }
		public void popADClicked() { calls.add("clicked"); }
		public void noAdFound() { calls.add("noAd"); }
		public void adpageClosed() { calls.add("pageClosed"); }
		public void networkNotAvailable() { calls.add("noNetwork"); }
		public void qtClicked(String channelId) { calls.add("qt:" + channelId); }
		public void popADImpression() { calls.add("impression"); }
	}

	private Activity activity;
	private final Events events = new Events();

	@Before
	public void setUp() throws Exception {
		// Reset comes before the activity is built, so requests and answers left by an earlier
		// test do not reach this one.
		StandIn.reset();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void withoutANetworkTheListenerIsTold() throws Exception {
		// Without this permission the network counts as available (see UtilsTest.networkChecks),
		// so the null network below would go unseen.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		new PopAd(activity, PopAd.PopAdType.FitSize, events, false).showPopAD();
		StandIn.until(() -> !events.calls.isEmpty());
		assertEquals(Arrays.asList("noNetwork"), events.calls);
		// Gives a background fetch time to run, so the check that no /popad request was made means
		// something.
		StandIn.settle();
		assertEquals(0, StandIn.requests("/popad").size());
		assertNull(ToolsUtils.unarchiveData(activity, Ad.POPAD_FILE, "FitSize", null));
	}

	@Test
	public void aFetchedFitSizeAdIsShownAndItsBroadcastsReachTheListener() throws Exception {
		// The served answer is the stored one with a changed id, so the id shown below proves that
		// this answer was fetched and used.
		StandIn.answer("v10/android/popad/FitSize",
				StandIn.stored("v10/android/popad/FitSize").replace("pop-fit-1", "pop-fit-invoked"));
		PopAd popAd = new PopAd(activity, PopAd.PopAdType.FitSize, events, false);
		// Nothing is archived yet, so the first call returns "", reports noAd and starts a fetch
		// that archives the ad.
		assertEquals("", popAd.showPopAD());
		StandIn.until(() -> ToolsUtils.unarchiveData(activity, Ad.POPAD_FILE, "FitSize", null) != null);
		assertEquals(Arrays.asList("noAd"), events.calls);
		events.calls.clear();

		// The second call shows the archived ad and reports the impression before returning.
		assertEquals("pop-fit-invoked", popAd.showPopAD());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PopADActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getStringExtra("page").startsWith("<html>"));
		assertEquals(300, started.getIntExtra("width", 0));
		assertEquals(250, started.getIntExtra("height", 0));
		assertEquals(Arrays.asList("impression"), events.calls);
		StandIn.awaitBody("/v10/android/log", "popad-invoked", "pop-fit-invoked");

		// A click with QTURL gives "clicked" and then "qt:" with the id from that URL. This is
		// "qt:7" here.
		activity.sendBroadcast(new Intent("popadclicked").putExtra("QTURL", "bxptk://channel?id=7"));
		activity.sendBroadcast(new Intent("addetailclosedforpopad"));
		activity.sendBroadcast(new Intent("popadclosed"));
		StandIn.until(() -> events.calls.size() == 5);
		assertEquals(Arrays.asList("impression", "clicked", "qt:7", "pageClosed", "closed"), events.calls);
		// Once closed, the archived FitSize ad is gone.
		assertNull(ToolsUtils.unarchiveData(activity, Ad.POPAD_FILE, "FitSize", null));
		assertEquals("http://sdk.adsdk.example/report/pop-installstart～",
				Ad.getPopPreAdDownLoadAndInstallData(activity, PopAd.PopAdType.FitSize).installstart);
	}

	@Test
	public void aFullScreenAdStartsTheActivityWithItsLocalPicture() {
		// The fetch finishes inside this call, because the show right after it finds the ad
		// without waiting.
		Ad.requestPopAd(activity, PopAd.PopAdType.FullScreen, "ua");
		assertEquals("pop-full-1", new PopAd(activity, PopAd.PopAdType.FullScreen, events, false).showPopAD());
		Intent started = shadowOf(activity).getNextStartedActivity();
		// A width of -1 goes with a full-screen ad, whose picture is passed as a local file path.
		assertEquals(-1, started.getIntExtra("width", 0));
		assertTrue(new File(started.getStringExtra("imgsrc")).isFile());
		assertEquals("http://sdk.adsdk.example/landing", started.getStringExtra("link"));
	}

	@Test
	public void aFullScreenAdWhosePictureIsGoneIsDropped() {
		Ad.requestPopAd(activity, PopAd.PopAdType.FullScreen, "ua");
		// With its local picture gone, the stored ad is dropped: noAd is reported and no activity
		// starts.
		new File(Ad.getPopAd(activity, PopAd.PopAdType.FullScreen).picLocalPath).delete();
		new PopAd(activity, PopAd.PopAdType.FullScreen, events, false).showPopAD();
		StandIn.until(() -> !events.calls.isEmpty());
		assertEquals(Arrays.asList("noAd"), events.calls);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void withInsertDialogTheDialogShowsThePage() {
		Ad.requestPopAd(activity, PopAd.PopAdType.FitSize, "ua");
		// With insertDialog set, the page opens in a dialog instead of an activity. Back closes
		// the dialog, but a touch outside it does not.
		assertEquals("pop-fit-1", new PopAd(activity, PopAd.PopAdType.FitSize, events, true).showPopAD());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).isCancelable());
		assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
		WebView page = find(dialog.getWindow().getDecorView(), WebView.class);
		assertTrue(shadowOf(page).getLastLoadData().data.startsWith("<html>"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/**
	 * Searches depth first in child order. Returns the first match, or null when there is none.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
