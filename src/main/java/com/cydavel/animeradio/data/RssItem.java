/*
 * Holder for one RSS entry's text fields, with pubDate kept as an unparsed string.
 */
package com.cydavel.animeradio.data;

public class RssItem {
	public String title;
	public String description;
	public String link;
	public String pubDate;
	public String content;
}
