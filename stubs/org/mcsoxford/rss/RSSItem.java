// Replacement for the android-rss library's item (org.mcsoxford.rss, not served by any registry
// here), read from a Rome entry.
package org.mcsoxford.rss;

import android.net.Uri;

import com.rometools.rome.feed.synd.SyndEntry;

import java.util.Date;

public class RSSItem {

    private final String title;
    private final String description;
    private final String content;
    private final Uri link;
    private final Date pubDate;

    RSSItem(SyndEntry entry) {
        title = entry.getTitle();
        description = entry.getDescription() != null ? entry.getDescription().getValue() : null;
        content = entry.getContents().isEmpty() ? null : entry.getContents().get(0).getValue();
        link = entry.getLink() != null ? Uri.parse(entry.getLink()) : null;
        pubDate = entry.getPublishedDate();
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /** The full text (content:encoded), or null when the feed gives only a description. */
    public String getContent() {
        return content;
    }

    public Uri getLink() {
        return link;
    }

    public Date getPubDate() {
        return pubDate;
    }
}
