/*
 * Drives ShowRSSActivity against feeds served by LocalServer. A three-item RSS document is listed,
 * and tapping an item opens ShowNewsActivity. A 404 makes the screen show an error toast and
 * finish. Loading is asynchronous, so each test waits with LocalServer.await, and stopServer
 * closes the server after every test.
 */
package com.cydavel.animeradio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cydavel.animeradio.base.R;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	/**
	 * The three items cover the cases. The first has a title, a link, escaped HTML and a pubDate;
	 * the second has no link and no date; the third has no title.
	 */
	static final String RSS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>News</title>"
			+ "<link>http://localhost/</link><description>d</description>"
			+ "<item><title>First</title><link>http://localhost/first</link><description>&lt;b&gt;Bold&lt;/b&gt; text</description>"
			+ "<pubDate>Tue, 15 Dec 2026 10:00:00 GMT</pubDate></item>"
			+ "<item><title>Second</title><description>Two</description></item><item><description>Untitled</description></item></channel></rss>";

	LocalServer server;

	@After
	public void stopServer() {
		// server is null when a test failed before creating it.
		if (server != null)
			server.stop();
	}

	ShowRSSActivity open(String url) throws Exception {
		// The same extras that RadioActivity.showFeeds puts on its intent.
		Intent intent = new Intent().putExtra("title", "News").putExtra("url", url).putExtra("encoding", "UTF-8");
		// setup() runs create, start and resume, so loading has begun when this returns.
		return Robolectric.buildActivity(ShowRSSActivity.class, intent).setup().get();
	}

	/**
	 * Shared with PlayerScreenTest for reading row texts.
	 */
	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheFeedAndShowsATappedItem() throws Exception {
		server = new LocalServer();
		final ShowRSSActivity activity = open(server.file("/news.xml", 200, "application/rss+xml", RSS.getBytes("UTF-8")));
		assertEquals("News", text(activity.getWindow().getDecorView(), R.id.tvTitle));
		LocalServer.await("news items", new Callable<Boolean>() {
			public Boolean call() {
				// Waits until all three items are listed, the untitled one included.
				return activity.newsAdapter.getCount() == 3;
			}
		});
		ListView list = activity.lvNews;
		View first = activity.newsAdapter.getView(0, null, list);
		assertEquals("First", text(first, R.id.tvListItemTitle));
		// Only the year is checked, so the test holds under any locale or time zone.
		assertTrue(text(first, R.id.tvListItemSubTitle).contains("2026"));
		// An item without pubDate gets an empty subtitle. Passing the first row as convertView
		// also checks that a reused row has its old date cleared.
		assertEquals("", text(activity.newsAdapter.getView(1, first, list), R.id.tvListItemSubTitle));

		// Tapping the untitled third item starts nothing.
		shadowOf(list).performItemClick(2);
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(list).performItemClick(0);
		Intent shown = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShowNewsActivity.class.getName(), shown.getComponent().getClassName());
		ShowNewsActivity news = Robolectric.buildActivity(ShowNewsActivity.class, shown).setup().get();
		View screen = news.getWindow().getDecorView();
		assertEquals("First", text(screen, R.id.tvNewsTitle));
		// The escaped tags arrive as markup in the description and are then rendered, leaving only
		// "Bold text".
		assertEquals("Bold text", text(screen, R.id.tvNewsDescription));
		screen.findViewById(R.id.btnOpenLink).performClick();
		// The button opens a browser intent whose data is the item's link.
		assertEquals("http://localhost/first", shadowOf(news).getNextStartedActivity().getDataString());
	}

	@Test
	public void aFailedFeedShowsTheErrorAndCloses() throws Exception {
		server = new LocalServer();
		// An empty body is sent with length -1, so the 404 response has no content at all.
		final ShowRSSActivity activity = open(server.file("/none.xml", 404, "text/plain", new byte[0]));
		LocalServer.await("the error", new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
		// The error toast is the get_feed_error string.
		assertEquals(activity.getString(R.string.get_feed_error), ShadowToast.getTextOfLatestToast());
		// With no extras at all, the screen finishes right away during setup.
		assertTrue(Robolectric.buildActivity(ShowRSSActivity.class).setup().get().isFinishing());
	}
}
