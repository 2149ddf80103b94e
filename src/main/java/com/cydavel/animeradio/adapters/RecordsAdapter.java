/*
 * Renders recording files as rows showing the file name and the recording's date and time, reusing
 * a recycled row view when one is given.
 */
package com.cydavel.animeradio.adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cydavel.animeradio.base.R;
import com.cydavel.animeradio.data.RecordingFile;

import java.util.ArrayList;

public class RecordsAdapter extends ArrayAdapter<RecordingFile> {
	LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	
	public RecordsAdapter(Context context, ArrayList<RecordingFile> records) {
		super(context, 0, records);
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
       View view;

       // A null convertView means there is no row to recycle, so a fresh one is inflated.
       // Otherwise both text fields below are overwritten.
       if (convertView == null) {
    	   view = inflater.inflate(R.layout.list_item_record, null);
       } else { 
    	   view = convertView;
       }

       RecordingFile recording = getItem(position);
       TextView tvTitle = view.findViewById(R.id.tvListRecordTitle);
       TextView tvDate = view.findViewById(R.id.tvListRecordDate);
       tvTitle.setText(recording.filename);
       // formatDateTime takes the Date's epoch milliseconds and shows both date and time in the
       // device's locale conventions.
       tvDate.setText(DateUtils.formatDateTime(getContext(), recording.date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));

       return view;
    }
}
