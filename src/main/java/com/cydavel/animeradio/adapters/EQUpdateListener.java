/*
 * Callback receiving one equaliser band's new gain, or the equaliser's on/off state.
 */
package com.cydavel.animeradio.adapters;

public interface EQUpdateListener {
	void onChangeEQ(int numberOfBand, float gain);

	void onEQEnabled(boolean enabled);
}
