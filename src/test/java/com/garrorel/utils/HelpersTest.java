/*
 * Runs the static helpers of FileUtils, TimerUtils, DeviceUtils and ApolloUtils, plus two image
 * displayers, under Robolectric. File tests share one scratch folder in the app's files directory.
 * Network and activity lookups are steered through Robolectric shadows.
 */
package com.garrorel.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.raldaro.apollo.utils.ApolloUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	final Application app = RuntimeEnvironment.getApplication();
	final String dir = app.getFilesDir() + "/t/";

	@Test
	public void fileUtilsWriteReadCopyAndDeleteATree() throws Exception {
		// checkDir gets a file path, not a folder, and must succeed before writeFile uses that
		// path.
		assertTrue(FileUtils.checkDir(dir + "a/b/x.txt"));
		FileUtils.writeFile("one\r\ntwo", dir + "a/b/x.txt");
		assertEquals("one\ntwo\n", FileUtils.readFile(dir + "a/b/x.txt"));
		// A missing file reads as an empty string.
		assertEquals("", FileUtils.readFile(dir + "missing"));
		FileUtils.copyFile(dir + "a/b/x.txt", dir + "a/y.txt");
		assertEquals("one\ntwo\n", FileUtils.readFile(dir + "a/y.txt"));
		assertTrue(FileUtils.checkFileWithDate(dir + "a/y.txt", 60000));
		// Backdated two minutes, the file falls outside the 60000 ms window.
		new File(dir + "a/y.txt").setLastModified(System.currentTimeMillis() - 120000);
		assertFalse(FileUtils.checkFileWithDate(dir + "a/y.txt", 60000));
		// Removes the folder with its nested contents; repeating it on the gone path returns
		// false.
		assertTrue(FileUtils.deleteFile(dir + "a"));
		assertFalse(new File(dir + "a").exists());
		assertFalse(FileUtils.deleteFile(dir + "a"));
		assertEquals("gz", FileUtils.getFileExt("a.tar.gz"));
		// Only the folder and the last extension are dropped; a name without one is kept as is.
		assertEquals("a.tar", FileUtils.getFileName("/x/a.tar.gz"));
		assertEquals("noext", FileUtils.getFileName("/x/noext"));
	}

	@Test
	public void unpackZipFilesSkipsEntriesOutsideTheDestination() throws Exception {
		new File(dir).mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dir + "z.zip"));
		// ../evil.txt would escape the destination; e/b.txt has no folder entry of its own.
		String[] names = {"d/", "d/a.txt", "../evil.txt", "e/b.txt"};
		for (String name : names) {
			zip.putNextEntry(new ZipEntry(name));
			if (!name.endsWith("/"))
				zip.write(name.getBytes());
			zip.closeEntry();
		}
		zip.close();
		// a folder that is there already, and one that the archive lists no entry for
		new File(dir + "out/d").mkdirs();
		assertTrue(FileUtils.unpackZipFiles(dir + "z.zip", dir + "out/"));
		assertEquals("d/a.txt\n", FileUtils.readFile(dir + "out/d/a.txt"));
		assertEquals("e/b.txt\n", FileUtils.readFile(dir + "out/e/b.txt"));
		assertFalse(FileUtils.unpackZipFiles(dir + "missing.zip", dir + "out/"));
		// out/../evil.txt resolves to this path, so its absence shows the entry was skipped.
		assertFalse(new File(dir + "evil.txt").exists());
	}

	@Test
	public void timerUtilsConvertBothWays() {
		// Under an hour the minutes are space-padded to two characters; from an hour on, hours
		// lead and minutes take two digits.
		assertEquals(" 1:05", TimerUtils.timeToStr(65));
		assertEquals("10:00", TimerUtils.timeToStr(600));
		assertEquals("1:02:05", TimerUtils.timeToStr(3725));
		assertEquals(150, TimerUtils.strToTime("2:30"));
		assertEquals(3725, TimerUtils.strToTime("1:02:05"));
		// A lone number counts as minutes, blank input gives 0, and a non-numeric part counts as
		// zero, so 1:x is 60.
		assertEquals(300, TimerUtils.strToTime("5"));
		assertEquals(0, TimerUtils.strToTime(" "));
		assertEquals(60, TimerUtils.strToTime("1:x"));
	}

	@Test
	public void deviceAndApolloUtils() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		assertEquals(DeviceUtils.getDeviceId(app), DeviceUtils.getDeviceId(app));
		assertTrue(DeviceUtils.openBrowser(app, "http://localhost/"));
		// With activity checking on, nothing resolves the browser intent, so openBrowser returns
		// false.
		shadowOf(app).checkActivities(true);
		assertFalse(DeviceUtils.openBrowser(app, "http://localhost/"));

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// All networks are cleared so isOnline sees none; a connected Wi-Fi entry alone then makes
		// it true.
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		assertFalse(ApolloUtils.isOnline(app));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(ApolloUtils.isOnline(app));
		assertFalse(ApolloUtils.isOnline(null));

		// Gray 130 still counts as dark and 131 does not; pure red counts as dark.
		assertTrue(ApolloUtils.isColorDark(Color.rgb(130, 130, 130)));
		assertFalse(ApolloUtils.isColorDark(Color.rgb(131, 131, 131)));
		assertTrue(ApolloUtils.isColorDark(Color.RED));
	}

	@Test
	public void displayersPutTheBitmapIntoTheView() {
		Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		ImageView rounded = new ImageView(app);
		// The fade-in displayer must leave both a drawable and an animation on the view.
		new RoundedBitmapFadeInDisplayer(4, 100).display(bitmap, new ImageViewAware(rounded), LoadedFrom.NETWORK);
		assertNotNull(rounded.getDrawable());
		assertNotNull(rounded.getAnimation());
		ImageView circle = new ImageView(app);
		new CircleImageDisplayer(Color.BLUE, 2f).display(bitmap, new ImageViewAware(circle), LoadedFrom.NETWORK);
		assertTrue(circle.getDrawable() instanceof CircleBitmapDisplayer.CircleDrawable);
	}
}
