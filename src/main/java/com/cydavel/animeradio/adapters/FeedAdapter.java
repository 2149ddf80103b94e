/*
 * Renders FeedItem entries as list rows, each showing the feed's name and a flag image when the
 * item has a flag code, reusing recycled row views through convertView.
 */
package com.cydavel.animeradio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydavel.animeradio.base.R;
import com.cydavel.animeradio.data.FeedItem;

import java.util.ArrayList;

public class FeedAdapter extends ArrayAdapter<FeedItem> {
	LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 

	public FeedAdapter(Context context, ArrayList<FeedItem> feeds) {
		super(context, 0, feeds);
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
       final View view;

       if (convertView == null) {
    	   view = inflater.inflate(R.layout.list_item_feed, null);
       } else { 
    	   view = convertView;
       }

       final FeedItem item = getItem(position);
       final TextView tvFeedName = view.findViewById(R.id.tvListFeedTitle);
       tvFeedName.setText(item.name);
       
       ImageView ivFlag = view.findViewById(R.id.ivListImage);
       if (item.flag != null) {
    	   // Resolves the drawable by name at run time. For example, flag "fr" looks up the
    	   // drawable flag_fr in this app's package.
    	   int flagId = this.getContext().getResources().getIdentifier("flag_" + item.flag, "drawable", this.getContext().getPackageName());
    	   ivFlag.setImageResource(flagId);
    	   ivFlag.setVisibility(View.VISIBLE);
       } else {
    	   // Both branches set the visibility because a recycled row may still show the previous
    	   // item's flag. INVISIBLE keeps the image's space so titles stay aligned.
    	   ivFlag.setVisibility(View.INVISIBLE);
       }
       return view;
    }	
}
