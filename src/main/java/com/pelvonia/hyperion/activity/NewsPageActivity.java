/*
 * Shows the latest news page in a WebView. The entry NewsManager already holds is loaded at once,
 * or a fixed no-news page if it holds none, while UpdateNewsTask fetches news off the UI thread
 * and loads the newest entry when done.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.news.NewsEntry;
import com.pelvonia.hyperion.news.NewsManager;

public class NewsPageActivity extends Activity {

	private WebView _newsWebView;
	private static final String NO_NEWS_HTML = "<html><body><h1>No news at this point.</h1></body></html>";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.news_webview);
		
		_newsWebView = (WebView) findViewById(R.id.news_webview);
		
		// Started before the cached entry is read; onPostExecute replaces the page only when an
		// entry came back, so the placeholder otherwise stays.
		new UpdateNewsTask().execute();
		NewsEntry newsEntry = NewsManager.getInstance().getLatestNewsEntry();
		
		if (newsEntry != null) {
			_newsWebView.loadUrl(newsEntry.getNewsUrl());
			setTitle(newsEntry.getTitle());
		}
		else {
			_newsWebView.loadData(NO_NEWS_HTML, "text/html", null);
		}
		
	}
	
	public class UpdateNewsTask extends AsyncTask<Void, Void, NewsEntry> {
		
		@Override
		protected NewsEntry doInBackground(Void... params) {
			NewsManager.getInstance().retrieveNews();
			return NewsManager.getInstance().getLatestNewsEntry();
		}
		
		@Override
		protected void onPostExecute(NewsEntry newsEntry) {
			if (newsEntry != null) {
				_newsWebView.loadUrl(newsEntry.getNewsUrl());
				setTitle(newsEntry.getTitle());
			}
		}
	}
}
