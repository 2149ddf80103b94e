/*
 * Checks under Robolectric what the application sets up at start: the MyApp singleton and tracker,
 * the image loader with circle displayers, the AppSetup values that point at a local server, and
 * billing through Checkout. The inventory loads asynchronously, so the test waits in
 * LocalServer.await, which runs the main looper until the listener has stored the products.
 */
package com.cydavel.animeradio;

import static org.junit.Assert.*;

import com.garrorel.utils.CircleImageDisplayer;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void appStartsWithItsSetupAndIsUnpaid() throws Exception {
		// Robolectric creates the application class named in the manifest, so the cast to MyApp
		// fails if another class is declared.
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		assertSame(app, MyApp.get());
		assertNotNull(app.getTracker());
		assertTrue(ImageLoader.getInstance().isInited());
		assertTrue(app.circleDisplayOptions.getDisplayer() instanceof CircleImageDisplayer);
		assertTrue(app.circleSelectedDisplayOptions.getDisplayer() instanceof CircleImageDisplayer);

		AppSetup setup = AppSetup.get();
		// recordDir is relative, while RECORDING_DIR is absolute and ends in a slash because file
		// names are appended to it directly.
		assertEquals("AnimeRadio/records", setup.recordDir);
		assertTrue(AppSetup.RECORDING_DIR.endsWith("/AnimeRadio/records/"));
		assertEquals("http://localhost:8000/playlist.xml", setup.playlistUrl);
		assertEquals("http://localhost:8000/version.txt", setup.versionUrl);
		assertTrue(setup.enableAds && setup.enableIap);

		Checkout checkout = app.getCheckout();
		// The checkout is started before the inventory is loaded from it.
		checkout.start();
		final AtomicReference<Inventory.Products> loaded = new AtomicReference<Inventory.Products>();
		checkout.loadInventory().whenLoaded(new Inventory.Listener() {
			public void onLoaded(Inventory.Products products) {
				loaded.set(products);
			}
		});
		// The listener runs on the main looper, which only moves while await idles it.
		LocalServer.await("the inventory", new Callable<Boolean>() {
			public Boolean call() {
				return loaded.get() != null;
			}
		});
		// The inapp donate_ad product must show as not purchased.
		assertFalse(loaded.get().get("inapp").isPurchased("donate_ad"));
	}
}
