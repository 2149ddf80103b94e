/*
 * Renders song history entries as rows with a favourite icon, title and track, play time and
 * station. The favourite button does not change the item itself. It asks the
 * SongSetFavoriteListener given at construction to set the opposite state, so the icon changes
 * only when the row is bound again.
 */
package com.cydavel.animeradio.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydavel.animeradio.base.R;
import com.cydavel.animeradio.data.SongItem;

import java.util.ArrayList;

public class SongsAdapter extends ArrayAdapter<SongItem> {
	LayoutInflater inflater; 
	SongSetFavoriteListener listener;
	private final Drawable unfavorite;
	private final Drawable favorite;

	public SongsAdapter(Context context, SongSetFavoriteListener listener, ArrayList<SongItem> songs) { 					
		super(context, 0, songs);
		
		this.listener = listener;
		inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Both icons are loaded and tinted with the main colour once here and shared by every row,
		// rather than created on each getView call.
		unfavorite = context.getResources().getDrawable(R.drawable.ic_action_action_favorite_outline);
		favorite = context.getResources().getDrawable(R.drawable.ic_action_action_favorite);
		
		unfavorite.setColorFilter(context.getResources().getColor(R.color.main), PorterDuff.Mode.MULTIPLY);
		favorite.setColorFilter(context.getResources().getColor(R.color.main), PorterDuff.Mode.MULTIPLY);
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		 
		if (convertView == null) {
   		 view = inflater.inflate(R.layout.list_item_track, null);   
		} else { 
			view = convertView;
		}

		final SongItem item = getItem(position);
        ImageView ivFavorite = view.findViewById(R.id.ivFavorite);
        ivFavorite.setImageDrawable(item.isFavorite ? favorite : unfavorite);
		
		// A new click listener is attached on every bind, so a recycled row acts on the item it
		// now shows rather than the one it held before. The listener requests the inverse of the
		// current flag.
		view.findViewById(R.id.btnToggleFavorite).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { listener.setFavorite(item, !item.isFavorite); } } );
		
		TextView tvTitle = view.findViewById(R.id.tvListTrackTitle);
		tvTitle.setText(item.title + " - " + item.track);
		
		TextView tvTime = view.findViewById(R.id.tvTime);
		tvTime.setText(item.time);
		TextView tvStation = view.findViewById(R.id.tvListStationTitle);
		tvStation.setText(item.station);
		return view;
	}
}
