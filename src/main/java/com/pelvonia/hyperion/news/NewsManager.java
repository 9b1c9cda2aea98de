/*
 * Keeps a local SQLite history of news items and fetches new ones from an XML feed. retrieveNews
 * downloads and parses the feed and builds one NewsEntry per Android target, then saves it through
 * saveNewsEntry. saveNewsEntry inserts an entry only if no row already has the same id and
 * language. getLatestNewsEntry returns the highest-id entry that is active now and in the device
 * language. The single instance is created by initialize, and getInstance returns null until then.
 */
package com.pelvonia.hyperion.news;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NewsManager extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "snapcalnews.db";
	
	// don't forget to increment this every time the database changes
	private static final int DATABASE_VERSION = 2;
	
	// snapcal news table
	private static final String NEWS_HISTORY_TABLE_NAME = "newshistory";
	
	// snapcal news xml
	private static final String XML_NEWS_URL = "http://app.newsfeed.example/news/feed_android.xml";
	
	private static final String TAG = "SnapCal.NewsManager";
	
	/**
	 * Null until initialize runs; each later initialize call replaces it.
	 */
	private static NewsManager _instance;
	
	/**
	 * Feed dates are year-month-day only, so they parse to midnight in the default time zone.
	 */
	private static final DateFormat newsDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	
	/**
	 * Returns true only when a new row was inserted. An entry already stored for the same id and
	 * language, a failed insert or an SQLException all give false.
	 */
	private boolean saveNewsEntry (NewsEntry newsEntry)
   {
      SQLiteDatabase db = getReadableDatabase();
      
      NewsEntry entry = getNewsEntry(newsEntry.getId(), newsEntry.getLanguage());
      if (entry == null)
      {
         ContentValues values = new ContentValues();
         
         values.put(NewsEntry.ID, newsEntry.getId());
         // Dates are stored as epoch milliseconds, matching the numeric comparisons in
         // getLatestNewsEntry.
         values.put(NewsEntry.START_DATE, newsEntry.getStartDate().getTime());
         values.put(NewsEntry.EXPIRATION_DATE, newsEntry.getExpirationDate().getTime());
         values.put(NewsEntry.TITLE, newsEntry.getTitle());
         values.put(NewsEntry.NEWS_URL, newsEntry.getNewsUrl());
         values.put(NewsEntry.LANGUAGE, newsEntry.getLanguage());
         try
         {
	         // SQLiteDatabase.insert returns -1 when the row could not be added.
	         if (db.insert(NEWS_HISTORY_TABLE_NAME, null, values) < 0)
	         {
	         	Log.e(TAG, "Failed to add news entry: " + newsEntry);
	         	return false;
	         }
	         else
	         {
	         	Log.d(TAG, "Create news entry: "+newsEntry);
	         	return true;
	         }
         }
         catch (SQLException e)
         {
         	Log.e(TAG, "Failed to add news entry: " + newsEntry);
         }
      }
      
      return false;
   }
	
	/**
	 * An entry is active when its start time is at or before now and its expiration is after now.
	 * Its language must also equal the default locale's language code, such as "en". Sorting by id
	 * descending with limit "1" picks the newest: with id 3 expired and id 5 active, it returns 5.
	 * It returns null when none match.
	 */
	public NewsEntry getLatestNewsEntry()
	{
      SQLiteDatabase db = getReadableDatabase();
      SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

      String[] projection = new String[] { NewsEntry.ID, NewsEntry.START_DATE, 
            NewsEntry.EXPIRATION_DATE, NewsEntry.TITLE, NewsEntry.NEWS_URL, NewsEntry.LANGUAGE };
      
      String timeString = String.valueOf(new Date().getTime());
      String selection = String.format("%s <= %s AND %s > %s AND %s = '%s'", 
            NewsEntry.START_DATE, timeString, NewsEntry.EXPIRATION_DATE, timeString, NewsEntry.LANGUAGE, Locale.getDefault().getLanguage());
      
      String orderBy = String.format("%s DESC", NewsEntry.ID);
      
      qb.setTables(NEWS_HISTORY_TABLE_NAME);
      
      Cursor cursor = qb.query(db, projection, selection, null, null, null, orderBy, "1", null);
      if (cursor.moveToFirst())
      {
         NewsEntry newsEntry = new NewsEntry();
         newsEntry.setId(cursor.getInt(0));
         newsEntry.setStartDate(new Date(cursor.getLong(1)));
         newsEntry.setExpirationDate(new Date(cursor.getLong(2)));
         newsEntry.setTitle(cursor.getString(3));
         newsEntry.setNewsUrl(cursor.getString(4));
         newsEntry.setLanguage(cursor.getString(5));
         cursor.close();
         
         return newsEntry;
      }
      cursor.close();
      return null;
	}
	
	/**
	 * Returns true if at least one new entry was stored. A network, XML or date failure is logged
	 * and ends processing, but entries saved before the failure stay stored.
	 */
	public boolean retrieveNews ()
	{
		boolean success = false;
		HttpURLConnection conn = null;
		try
		{
			// The "news.feed" setting points the app at another feed.
			URL url = new URL(System.getProperty("news.feed", XML_NEWS_URL));
			conn = (HttpURLConnection)url.openConnection();
			BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
			
			Document xmlDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			Element root = xmlDocument.getDocumentElement();
			// A missing nid attribute reads as an empty string, and parsing it throws. The id and
			// both dates come from the root element and are shared by every target.
			int id = Integer.parseInt(root.getAttribute("nid"));
			Date startDate = newsDateFormat.parse(root.getAttribute("fromDate"));
			Date expirationDate = newsDateFormat.parse(root.getAttribute("toDate"));
			
			NodeList targets = xmlDocument.getElementsByTagName("target");
			
			NewsEntry newsEntry;
			for (int i = 0; i < targets.getLength(); i++)
			{
				Element target = (Element) targets.item(i);
				// Targets for other systems are skipped; "android" is matched case-insensitively.
				if (target.getAttribute("os").equalsIgnoreCase("android"))
				{
					newsEntry = new NewsEntry();
					newsEntry.setId(id);
					newsEntry.setStartDate(startDate);
					newsEntry.setExpirationDate(expirationDate);
					newsEntry.setNewsUrl(target.getAttribute("href"));
					newsEntry.setTitle(target.getAttribute("title"));
					newsEntry.setLanguage(target.getAttribute("lang"));
					
					// An id and language pair that is already stored is not saved again, so
					// fetching the same feed twice adds no duplicates.
					if (saveNewsEntry(newsEntry))
					{
						success = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error occurred when retrieving news.", e);
		}
		finally
		{
			// Also closes the input stream.
			if (conn != null)
				conn.disconnect();
		}
		
		return success;
	}
	
	/**
	 * Looks up the single row for this id and language. A null language is bound as the text
	 * "null".
	 */
	public NewsEntry getNewsEntry (int newsId, String language)
	{
      SQLiteDatabase db = getReadableDatabase();
      SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

      String[] projection = new String[] { NewsEntry.ID, NewsEntry.START_DATE, 
            NewsEntry.EXPIRATION_DATE, NewsEntry.TITLE, NewsEntry.NEWS_URL, NewsEntry.LANGUAGE };
      
      String idString = String.valueOf(newsId);
      String selection = String.format("%s = ? AND %s = ?", NewsEntry.ID, NewsEntry.LANGUAGE);
      String[] selectionArgs = new String[] { idString, String.valueOf(language) };
      
      qb.setTables(NEWS_HISTORY_TABLE_NAME);
      Cursor cursor = qb.query(db, projection, selection, selectionArgs, null, null, null, null, null);
      if (cursor.moveToFirst())
      {
         NewsEntry newsEntry = new NewsEntry();
         newsEntry.setId(cursor.getInt(0));
         newsEntry.setStartDate(new Date(cursor.getLong(1)));
         newsEntry.setExpirationDate(new Date(cursor.getLong(2)));
         newsEntry.setTitle(cursor.getString(3));
         newsEntry.setNewsUrl(cursor.getString(4));
         newsEntry.setLanguage(cursor.getString(5));
         cursor.close();
         
         return newsEntry;
      }
      cursor.close();
      return null;
	}
	
	public static NewsManager getInstance ()
	{
		return _instance;
	}
	
	public static void initialize (Context context)
	{
		_instance = new NewsManager(context);
	}
	
	
	private NewsManager (Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// The composite key allows one row per news id and language.
		db.execSQL(
	            "CREATE TABLE " + NEWS_HISTORY_TABLE_NAME + " (" +
	                  NewsEntry.ID + " INTEGER," +
	                  NewsEntry.START_DATE + " INTEGER," +
	                  NewsEntry.EXPIRATION_DATE + " INTEGER," +
	                  NewsEntry.TITLE + " TEXT," +
	                  NewsEntry.NEWS_URL + " TEXT," + 
	                  NewsEntry.LANGUAGE + " TEXT," + 
	                  "PRIMARY KEY( " + NewsEntry.ID + ", " + NewsEntry.LANGUAGE + "))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		database.execSQL("DROP TABLE IF EXISTS " + NEWS_HISTORY_TABLE_NAME);
		onCreate(database);
	}
}
