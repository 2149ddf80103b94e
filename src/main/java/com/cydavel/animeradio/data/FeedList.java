/*
 * Lazily created singleton holding the news feed list parsed from the feeds.xml asset. Each feed
 * element becomes a FeedItem whose id counts up from 0 in document order. A read or parse failure
 * is logged and keeps whatever entries were added before it.
 */
package com.cydavel.animeradio.data;

import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.cydavel.animeradio.MyApp;
import com.garrorel.utils.FileUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class FeedList {
	public ArrayList<FeedItem> feedList = new ArrayList<FeedItem>();
	private int lastInternalId = 0;

	private static FeedList instance;

	public static FeedList getInstance() {
		if (instance == null) {
			instance = new FeedList();
		}
		return instance;
	}

	private FeedList() {
		super();
		try {
			load();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void load() throws UnsupportedEncodingException, IOException {
		String xmlData = FileUtils.readAssetTextFile(MyApp.get(), "feeds.xml");
				
		RootElement root = new RootElement("feeds");
		Element feed = root.getChild("feed");
		feed.setStartElementListener(new StartElementListener() {
			public void start(Attributes attr) {
				// A missing attribute is stored as null. FeedAdapter hides the flag image when
				// flag is null.
				feedList.add(new FeedItem(lastInternalId++, attr.getValue("name"), attr.getValue("rss"), attr.getValue("site"), attr.getValue("flag"), attr.getValue("logo"), attr.getValue("encoding")));
			}
		});

		try {
			feedList.clear();
			Xml.parse(xmlData, root.getContentHandler());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
