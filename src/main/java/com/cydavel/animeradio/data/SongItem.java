/*
 * A plain mutable record of one played song; RadioActivity flips isFavorite in place and then
 * saves the whole song list.
 */
package com.cydavel.animeradio.data;

/**
 * One entry of the song history.
 */
public class SongItem {
	public String title;
	public String track;
	public String time;
	public String station;
	public boolean isFavorite;

	public SongItem(String title, String track, String time, String station, boolean isFavorite) {
		super();
		this.title = title;
		this.track = track;
		this.time = time;
		this.station = station;
		this.isFavorite = isFavorite;
	}
}
