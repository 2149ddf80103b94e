/*
 * Recording file name with its date, ordered by date so that sorting puts the oldest recording
 * first.
 */
package com.cydavel.animeradio.data;

import java.util.Date;

public class RecordingFile implements Comparable<RecordingFile> {
	public String filename;
	public Date date;
	
	public RecordingFile(String filename, Date date) {
		super();
		this.filename = filename;
		this.date = date;
	}

	@Override
	public int compareTo(RecordingFile another) {
		return date.compareTo(another.date);
	}
}
