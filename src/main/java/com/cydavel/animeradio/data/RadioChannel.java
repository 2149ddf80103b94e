/*
 * Describes one radio station. The four-argument constructor builds a user-added channel with
 * isCustom true and defaults: empty site and bitrate, and mp3 when no type is given. The
 * seven-argument constructor builds a built-in channel, storing every value as given.
 */
package com.cydavel.animeradio.data;

public class RadioChannel {
	public int id = 0;
	public String title;
	public String stream;
	public String site;
	public String logo;
	public String type;
	public String bitrate;
	public boolean isCustom;
	public boolean isFavorite;
	
	public RadioChannel(int id, String title, String stream, String type) {
		super();
		this.id = id;
		this.title = title;
		this.stream = stream;
		this.site = "";
		this.logo = "unknow";
		this.type = (type == null) ? "mp3" : type;
		this.bitrate = "";
		this.isCustom = true;
	}
	
	public RadioChannel(int id, String title, String stream, String site, String logo, String type, String bitrate) {
		super();
		this.id = id;
		this.title = title;
		this.stream = stream;
		this.site = site;
		this.logo = logo;
		this.type = type;
		this.bitrate = bitrate;
		this.isCustom = false;
	}
}
