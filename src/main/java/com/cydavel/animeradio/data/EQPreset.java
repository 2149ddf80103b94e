/*
 * Holds a titled equaliser preset with ten integer band values.
 */
package com.cydavel.animeradio.data;

public class EQPreset {
	String title;
	int []preset = new int[10];
}
