/*
 * Fills its views once in onCreate from the title, description and link extras put on the intent
 * by the news list. Nothing is reloaded afterwards.
 */
package com.cydavel.animeradio;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.cydavel.animeradio.base.R;
import com.garrorel.utils.DeviceUtils;

/**
 * Shows one news item: its title, its HTML description and a button that opens its link.
 */
public class ShowNewsActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_view);
		final String description = getIntent().getStringExtra("description");
		final String link = getIntent().getStringExtra("link");
		((TextView) findViewById(R.id.tvNewsTitle)).setText(getIntent().getStringExtra("title"));
		((TextView) findViewById(R.id.tvNewsDescription)).setText(Html.fromHtml(description != null ? description : ""));

		View btnOpenLink = findViewById(R.id.btnOpenLink);
		// With no link the button is GONE, which removes it from the layout rather than leaving a
		// button that does nothing.
		if (link == null) {
			btnOpenLink.setVisibility(View.GONE);
		} else {
			btnOpenLink.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// link is final so the anonymous listener can capture it.
					DeviceUtils.openBrowser(ShowNewsActivity.this, link);
				}
			});
		}
	}
}
