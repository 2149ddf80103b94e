/*
 * Renders RSS news items as rows showing the item's title and its publication date, reusing a
 * recycled row view when the list supplies one.
 */
package com.cydavel.animeradio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cydavel.animeradio.base.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.mcsoxford.rss.RSSItem;

public class NewsAdapter extends ArrayAdapter<RSSItem> {
	LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
	
	public NewsAdapter(Context context, ArrayList<RSSItem> news) {
		super(context, 0, news);
		
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
       final View view;

       if (convertView == null) {
    	   view = inflater.inflate(R.layout.list_item_news, null);
       } else { 
    	   view = convertView;
       }

       final RSSItem item = getItem(position);
       final TextView tvTitle = view.findViewById(R.id.tvListItemTitle);
       tvTitle.setText(item.getTitle());
       
       final TextView tvSubtitle = view.findViewById(R.id.tvListItemSubTitle);
       // A missing publication date, or any failure formatting it, leaves the subtitle empty.
       // Setting it explicitly also clears text left over from the row's previous use.
       // toLocaleString formats with the device's default locale.
       try {
    	   tvSubtitle.setText(item.getPubDate().toLocaleString());
       } catch (Exception e) {
    	   tvSubtitle.setText("");
       }
       
       return view;
    }	
}
