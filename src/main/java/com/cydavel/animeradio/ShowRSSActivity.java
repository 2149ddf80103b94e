/*
 * Shows one RSS feed as a list. The title, url and encoding come from the launching intent, and
 * the activity finishes at once if the intent carries no extras. A cancellable progress dialog is
 * shown while a background thread loads the feed. The result or the error is posted back through a
 * Handler onto the UI thread. Tapping an item that has a title opens ShowNewsActivity with the
 * item's title, its content (or its description if content is null), and its link when present.
 * Cancelling the dialog closes the activity.
 */
package com.cydavel.animeradio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cydavel.animeradio.adapters.NewsAdapter;
import com.cydavel.animeradio.base.R;

import java.util.ArrayList;
import java.util.List;

import org.mcsoxford.rss.RSSFeed;
import org.mcsoxford.rss.RSSItem;
import org.mcsoxford.rss.RSSReader;

public class ShowRSSActivity extends Activity implements DialogInterface.OnCancelListener {

	ListView lvNews;
	ProgressDialog progressDialog;
	ArrayList<RSSItem> news=new ArrayList<RSSItem>();
	NewsAdapter newsAdapter;
	/**
	 * Created when the activity is constructed on the main thread, so the runnables posted from
	 * the loader thread run on the UI thread, where touching views is allowed.
	 */
	Handler handler=new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rss_view);
		if (getIntent().getExtras()!=null)
		{
			final String title=getIntent().getStringExtra("title");
			final String url = getIntent().getStringExtra("url");
			final String encoding = getIntent().getStringExtra("encoding");
			((TextView)findViewById(R.id.tvTitle)).setText(title);
			
			lvNews = findViewById(R.id.lvItems);
			newsAdapter = new NewsAdapter(this, new ArrayList<RSSItem>());
			lvNews.setAdapter(newsAdapter);
			lvNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					showRss(newsAdapter.getItem(position));
				}
			});
			
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getApplicationContext().getResources().getString(R.string.loading_news));
			progressDialog.setCancelable(true);
			progressDialog.show();
			
			// Registered as the cancel listener, so a back press while loading, or the cancel()
			// call in showError, closes the whole screen.
			progressDialog.setOnCancelListener(this);
			getFeed(url,encoding);
		}else{
			finish();
		}
		
	}
	protected void showRss(RSSItem rss) {
		// Items with a null or empty title are ignored on tap.
		if (!TextUtils.isEmpty(rss.getTitle())) {
			// show detail
			Intent intent=new Intent(this,ShowNewsActivity.class);
			intent.putExtra("title", rss.getTitle());
			intent.putExtra("description", rss.getContent()!=null ? rss.getContent() : rss.getDescription());
			if (rss.getLink()!=null)
				intent.putExtra("link", rss.getLink().toString());
			startActivity(intent);
			
		}		
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	
	protected void getFeed(final String url,final String encoding) {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				RSSReader reader = new RSSReader();
				try {
					RSSFeed feed = reader.load(url);
					// Any exception here, including a null result, goes to showError instead of
					// updating the list.
					postUpdate(feed.getItems());
				}catch (Exception e){
					e.printStackTrace();
					showError();
				}
			}
		});
		thread.start();
	}

	protected void showError(){
		handler.post(new Runnable() {
			public void run() {
				// cancel() rather than dismiss() fires onCancel, so after a load error the toast
				// is shown and the activity finishes.
				progressDialog.cancel();
				Toast.makeText(ShowRSSActivity.this, R.string.get_feed_error, Toast.LENGTH_SHORT).show();
			}
		});
	}


	private void postUpdate(final List<RSSItem> items) {
		handler.post(new Runnable() {
			public void run() {
				// dismiss() does not fire the cancel listener, so the screen stays open with the
				// loaded items.
				progressDialog.dismiss();
				// Clears the list before adding, so the list holds exactly the items of this feed
				// load.
				newsAdapter.clear();
				for (RSSItem item : items) {
					newsAdapter.add(item);
				}
				newsAdapter.notifyDataSetInvalidated();
			}
		});
	}
	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
		finish();
	}
}
