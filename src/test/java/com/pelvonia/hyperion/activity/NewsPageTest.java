/*
 * Serves a stub news feed from a local directory and points the app at it through the news.feed
 * system property. It checks that the news page takes its title from the feed's entry and loads
 * the entry's page, which sits beside the feed file.
 */
package com.pelvonia.hyperion.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.pelvonia.hyperion.AppTest;
import com.pelvonia.hyperion.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import servers.NewsFeedServer;

@RunWith(RobolectricTestRunner.class)
public class NewsPageTest {
	@Test
	public void theNewsPageShowsTheFeedsEntry() throws Exception {
		// Port 0 makes the server take any free port, and feedUrl then reports the address in use.
		NewsFeedServer server = new NewsFeedServer(new File("stubs/servers/news")).start(0);
		System.setProperty("news.feed", server.feedUrl());
		try {
			AppTest.startMain();
			NewsPageActivity page = Robolectric.buildActivity(NewsPageActivity.class).setup().get();
			// The feed is read in the background, so the test waits for the title to change.
			AppTest.settleUntil(() -> "Share calendars by e-mail".contentEquals(page.getTitle()));
			assertEquals("Share calendars by e-mail", page.getTitle().toString());
			assertEquals(server.feedUrl().replace("feed_android.xml", "share.html"),
					shadowOf((WebView) page.findViewById(R.id.news_webview)).getLastLoadedUrl());
		} finally {
			// Stopped even when an assertion fails, so the port is released.
			server.stop();
		}
	}
}
