/*
 * Value holder pairing a stream URL with its bitrate and StreamType.
 */
package com.cydavel.animeradio.data;

public class RadioStream {
	String streamUrl;
	int bitrate;
	StreamType type;
	public RadioStream(String streamUrl, int bitrate, StreamType type) {
		super();
		this.streamUrl = streamUrl;
		this.bitrate = bitrate;
		this.type = type;
	}
}
