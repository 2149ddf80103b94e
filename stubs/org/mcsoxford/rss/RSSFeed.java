// Replacement for the android-rss library's feed (org.mcsoxford.rss, not served by any registry
// here): the items of one loaded feed.
package org.mcsoxford.rss;

import java.util.ArrayList;
import java.util.List;

public class RSSFeed {

    final List<RSSItem> items = new ArrayList<RSSItem>();

    public List<RSSItem> getItems() {
        return items;
    }
}
