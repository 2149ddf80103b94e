/*
 * Plain holder for one news feed's attributes. FeedList fills it from feeds.xml and numbers it in
 * load order.
 */
package com.cydavel.animeradio.data;

public class FeedItem {
	public int id;
	public String name;
	public String rssUrl;
	public String siteUrl;
	public String flag;
	public String logo;
	public String encoding;
	public FeedItem(int id, String name, String rssUrl, String siteUrl, String flag, String logo, String encoding) {
		super();
		this.id = id;
		this.name = name;
		this.rssUrl = rssUrl;
		this.siteUrl = siteUrl;
		this.flag = flag;
		this.logo = logo;
		this.encoding = encoding;
	}
}
