/*
 * Plain holder for one news item: its id, start and expiration dates, title, URL and language. The
 * string constants name the matching database columns that NewsManager reads and writes.
 */
package com.pelvonia.hyperion.news;

import java.util.Date;

public class NewsEntry
{
   private int _id;
   private Date _startDate;
   private Date _expirationDate;
   private String _title;
   private String _newsUrl;
   private String _language;
   
   /**
    * These column names are shared with NewsManager's table, where id and lang together form the
    * primary key.
    */
   public static final String ID = "id";
   public static final String START_DATE = "startdate";
   public static final String EXPIRATION_DATE = "expirationdate";
   public static final String TITLE = "title";
   public static final String NEWS_URL = "url";
   public static final String LANGUAGE = "lang";
   
   public String getLanguage ()
   {
   	return _language;
   }
   public void setLanguage (String language)
   {
   	_language = language; 
   }
   
   public void setNewsUrl (String url)
   {
   	_newsUrl = url;
   }
   public String getNewsUrl ()
   {
   	return _newsUrl;
   }
   
   public void setTitle (String title)
   {
      _title = title;
   }
   public String getTitle ()
   {
      return _title;
   }
   
   
   public void setId (int id)
   {
   	_id = id;
   }
   public int getId ()
   {
   	return _id;
   }
   
   
   public void setStartDate (Date startDate)
   {
      _startDate = startDate;
   }
   public Date getStartDate ()
   {
      return _startDate;
   }
   
   
   public void setExpirationDate (Date expirationDate)
   {
      _expirationDate = expirationDate;
   }
   public Date getExpirationDate ()
   {
      return _expirationDate;
   }
   
   @Override
   public String toString ()
   {
   	// Used in NewsManager's log messages to identify an entry by id and URL.
   	return String.format("(%d) %s", _id, _newsUrl);
   }
}
