/*
 * Converts between seconds and clock-style h:mm:ss or m:ss text.
 */
package com.garrorel.utils;

public class TimerUtils {

	public static final String timeToStr(int timeS){
		int h = timeS / 3600;
		int m = (timeS - h * 3600) / 60;
		int s = timeS % 60;
		// 3725 gives 1:02:05 and 754 gives 12:34; below ten minutes with no hours the minutes get
		// a leading space, so 125 gives " 2:05".
		return (h != 0 ? h + (m < 10 ? ":0" : ":") + m : (m < 10 ? " " + m : m)) + (s < 10 ? ":0" : ":") +s;
	}

	public static final int strToTime(String timeStr){
		// One number means minutes, two mean m:s, and three or more mean h:m:s from the first
		// three: 5 gives 300, 2:30 gives 150, 1:02:03 gives 3723. A parse failure keeps the fields
		// read so far, so 1:x gives 60, and blank text gives 0.
		if (timeStr.trim().length() == 0) return 0;
		int h = 0, m = 0, s = 0;
		try {
			String[] time = timeStr.trim().split(":");
			if (time.length == 1)
				m = Integer.valueOf(time[0]);
			else if (time.length == 2){
					m = Integer.valueOf(time[0]);
					s = Integer.valueOf(time[1]);
			} else {
				h = Integer.valueOf(time[0]);
				m = Integer.valueOf(time[1]);
				s = Integer.valueOf(time[2]);
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		return h * 3600 + m * 60 + s;
	}
}
