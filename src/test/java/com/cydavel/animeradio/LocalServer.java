package com.cydavel.animeradio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HTTP server on 127.0.0.1 for tests: streams (ICY metadata when asked for), files and error
 * codes. Stream byte k of the audio is (byte) (k / 16).
 */
public class LocalServer {

	public final HttpServer server;
	public final AtomicInteger requests = new AtomicInteger();

	public LocalServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	/** Sends blocks of 16 audio bytes, 10 ms apart, then ends; block i carries titles[i]. */
	public String stream(String path, final int blocks, final String... titles) {
		server.createContext(path, new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				requests.incrementAndGet();
				boolean icy = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
				if (icy)
					ex.getResponseHeaders().add("icy-metaint", "16");
				ex.sendResponseHeaders(200, 0);
				OutputStream out = ex.getResponseBody();
				try {
					for (int i = 0; i < blocks; i++) {
						byte[] audio = new byte[16];
						java.util.Arrays.fill(audio, (byte) i);
						out.write(audio);
						if (icy) {
							byte[] meta = new byte[0];
							if (i < titles.length && titles[i] != null)
								meta = ("StreamTitle='" + titles[i] + "';").getBytes("UTF-8");
							int n = (meta.length + 15) / 16;
							out.write(n);
							out.write(java.util.Arrays.copyOf(meta, n * 16));
						}
						out.flush();
						Thread.sleep(10);
					}
				} catch (Exception e) {
					// the client went away
				}
				ex.close();
			}
		});
		return url(path);
	}

	public String file(String path, final int code, final String type, final byte[] body) {
		server.createContext(path, new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				requests.incrementAndGet();
				ex.getResponseHeaders().add("Content-Type", type);
				ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
				if (body.length > 0)
					ex.getResponseBody().write(body);
				ex.close();
			}
		});
		return url(path);
	}

	/** Idles the main looper until the condition holds; fails after ten seconds. */
	public static void await(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// the main looper's clock moves on with the wait, as a device's does
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}
}
