package com.cydavel.animeradio.data;

/**
 * The format of a stream.
 */
public enum StreamType {
	MP3, AAC
}
