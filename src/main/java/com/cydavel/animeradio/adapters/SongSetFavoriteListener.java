/*
 * Callback asked to set a song history entry's favourite state.
 */
package com.cydavel.animeradio.adapters;

import com.cydavel.animeradio.data.SongItem;

public interface SongSetFavoriteListener {
	void setFavorite(SongItem songItem, boolean isFavorite);
}
