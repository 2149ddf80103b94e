/*
 * Callback that sets a channel's favourite state to the given value.
 */
package com.cydavel.animeradio.adapters;

import com.cydavel.animeradio.data.RadioChannel;

public interface ChannelSetFavoriteListener {
	void setFavorite(RadioChannel channel, boolean isFavorite);
}
