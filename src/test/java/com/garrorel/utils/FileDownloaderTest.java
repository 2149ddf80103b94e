/*
 * Exercises FileDownloader against a LocalServer started fresh for each test: synchronous
 * downloads and each failure result, an async download, and text fetches by GET and POST. Every
 * call reports through one listener that stores the string and DownloadResult in atomic
 * references. Those values are read directly after synchronous calls and polled for after async
 * ones.
 */
package com.garrorel.utils;

import static org.junit.Assert.*;

import android.os.Environment;

import com.cydavel.animeradio.LocalServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

	LocalServer server;
	final AtomicReference<String> data = new AtomicReference<String>();
	final AtomicReference<DownloadResult> result = new AtomicReference<DownloadResult>();
	final RequestCompleteListener listener = new RequestCompleteListener() {
		public void onRequestComplete(String d, DownloadResult r) {
			data.set(d);
			result.set(r);
		}
	};

	@Before
	public void startServer() throws IOException {
		server = new LocalServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Relies on download being synchronous: the listener has fired by the time it returns, with
	 * the target path as its string.
	 */
	DownloadResult download(String url, String name) {
		FileDownloader.download(url, name, listener);
		assertEquals(name, data.get());
		return result.get();
	}

	void awaitResult() throws Exception {
		LocalServer.await("the result", new Callable<Boolean>() {
			public Boolean call() {
				return result.get() != null;
			}
		});
	}

	@Test
	public void downloadsAFileOrReportsWhyNot() throws Exception {
		String ok = server.file("/ok", 200, "text/plain", "hello".getBytes());
		File file = new File(Environment.getExternalStorageDirectory(), "dl/sub/ok.txt");
		// With no StatFs stats registered, the space check fails; registering 100 available blocks
		// lets the same download pass.
		assertEquals(DownloadResult.NOT_ENOUGH_SPACE, download(ok, file.getPath()));
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
		assertEquals(DownloadResult.OK, download(ok, file.getPath()));
		// readFile ends every line with a newline, hence the added one.
		assertEquals("hello\n", FileUtils.readFile(file.getPath()));
		assertEquals(DownloadResult.NOT_FOUND, download(server.file("/none", 404, "text/plain", new byte[0]), file.getPath() + "1"));
		// An empty 200 body counts as an unknown error and must leave no file; each case uses its
		// own path suffix so earlier files don't mask this.
		assertEquals(DownloadResult.UNKNOW_ERROR, download(server.file("/empty", 200, "text/plain", new byte[0]), file.getPath() + "2"));
		assertFalse(new File(file.getPath() + "2").exists());
		LocalServer closed = new LocalServer();
		closed.stop();
		assertEquals(DownloadResult.NETWORK_ERROR, download(closed.url("/ok"), file.getPath() + "3"));

		// Cleared so awaitResult waits for the async call, not the earlier result.
		result.set(null);
		FileDownloader.downloadAsync(ok, file.getPath() + "4", listener);
		awaitResult();
		assertEquals(DownloadResult.OK, result.get());
		assertTrue(new File(file.getPath() + "4").exists());
	}

	@Test
	public void getsContentByGetAndPostInTheCharsetAsked() throws Exception {
		String get = server.file("/cp", 200, "text/plain", "Привет\r\nмир".getBytes("windows-1251"));
		// The CRLF comes back as one newline plus a trailing one; the Cyrillic text survives only
		// through the charset passed in.
		assertEquals("Привет\nмир\n", FileDownloader.getContent(get, null, listener, "windows-1251"));
		assertEquals(DownloadResult.OK, result.get());
		assertNull(FileDownloader.getContent(server.file("/none", 404, "text/plain", new byte[0]), null, listener, null));
		assertEquals(DownloadResult.NOT_FOUND, result.get());

		server.server.createContext("/echo", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				// Echoes the method and body, showing that passing form data makes the request a
				// POST.
				byte[] body = (ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8");
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		result.set(null);
		FileDownloader.getContentAsync(server.url("/echo"), "a=1&b=ж", listener, null);
		awaitResult();
		assertEquals("POST a=1&b=ж\n", data.get());
	}
}
