/*
 * Exercises CustomAds, which reads banners from a JSON asset into an ImageView, rotates them on
 * the main looper at per-banner or default intervals, and opens the banner's link when the view is
 * clicked. Each test resets the static bannerIndex so rotation begins again at the first banner.
 * Clicks are checked through the activity the view starts.
 */
package com.garrorel.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.widget.ImageView;

import com.cydavel.animeradio.LocalServer;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CustomAdsTest {

	Application app;
	ImageView view;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		view = new ImageView(app);
		// bannerIndex is static and survives between tests; with -1 the first show displays
		// banner1.
		ReflectionHelpers.setStaticField(CustomAds.class, "bannerIndex", -1);
	}

	String clickOpens() {
		view.performClick();
		// The click starts an activity whose data is the banner's link.
		return shadowOf(app).getNextStartedActivity().getDataString();
	}

	/** Showing, hiding and the first banner's click are the player screen's test. */
	@Test
	public void bannersRotateAtTheirIntervalsAndAClickSendsTheEvent() throws Exception {
		// The analytics library needs these permissions, and dry run keeps hits from being sent
		// while the GAv4 log still records them.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		GoogleAnalytics ga = GoogleAnalytics.getInstance(app);
		ga.setDryRun(true);
		new CustomAds(app, "ads.json", view, ga.newTracker("UA-00000000-1")).show();
		assertEquals("http://localhost:8000/banner1", clickOpens());
		// banner1's own interval, then the default one
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		// After 3000 ms banner2 shows, and 5000 ms later banner1 is back, so banner2 lasts 5000
		// ms.
		assertEquals("http://localhost:8000/banner2", clickOpens());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals("http://localhost:8000/banner1", clickOpens());
		// The click event is logged on another thread, so the log is polled.
		LocalServer.await("the click event", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowLog.getLogsForTag("GAv4").toString().contains("ec=Custom banner click, el=banner2");
			}
		});
	}

	@Test
	public void aSecondShowRestartsTheRotationAndHideStopsIt() {
		CustomAds ads = new CustomAds(app, "ads.json", view, null);
		ads.show();
		ads.show();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		// After 5000 ms banner1 still shows, although a single show moves to banner2 at 3000 ms.
		assertEquals("http://localhost:8000/banner1", clickOpens());
		ads.hide();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		// Once the ads are hidden, 5000 more ms change nothing and banner1 stays.
		assertEquals("http://localhost:8000/banner1", clickOpens());
	}

	@Test
	public void noAdsWithoutAConfig() {
		// A missing asset means no banners and no click listener on the view.
		assertFalse(new CustomAds(app, "missing.json", view, null).haveCustomAds());
		assertFalse(view.hasOnClickListeners());
	}
}
