// Replacement for the android-rss library's reader (org.mcsoxford.rss, not served by any registry
// here): fetches a feed over HTTP and hands parsing on to Rome.
package org.mcsoxford.rss;

import com.rometools.rome.feed.synd.SyndEntry;
import com.rometools.rome.io.FeedException;
import com.rometools.rome.io.SyndFeedInput;
import com.rometools.rome.io.XmlReader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class RSSReader {

    public RSSFeed load(String uri) throws IOException, FeedException {
        HttpURLConnection con = (HttpURLConnection) new URL(uri).openConnection();
        con.setConnectTimeout(5000);
        con.setReadTimeout(10000);
        try {
            XmlReader reader = new XmlReader(con.getInputStream(), con.getContentType());
            RSSFeed feed = new RSSFeed();
            for (SyndEntry entry : new SyndFeedInput().build(reader).getEntries())
                feed.items.add(new RSSItem(entry));
            return feed;
        } finally {
            con.disconnect();
        }
    }
}
