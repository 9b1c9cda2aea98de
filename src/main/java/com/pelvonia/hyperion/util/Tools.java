/*
 * Static helpers for a reversible byte shifting of strings into URL safe Base64, colour and path
 * formatting, null safe JSON and string access, and nested map access by dotted key paths.
 */
package com.pelvonia.hyperion.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class Tools
{
	private static final byte[] key = "PLACEHOLDER_KEY".getBytes();
	private static final byte[] weights = { 0x05, 0x06, 0x01, 0x02, 0x03, 0x09, 0x02, 0x03 };

	/**
	 * A positive encFlag shifts the UTF-8 bytes and encodes them as URL safe Base64; zero or below
	 * decodes the Base64 and reverses the shift, and any exception gives null.
	 */
	public static String ed(String plainText, int encFlag) {
		if (plainText == null)
			return null;
		try {
			byte[] buf;
			
			if( encFlag > 0 )
				buf = plainText.getBytes("utf-8");
			else
				buf = Base64.decode(plainText, Base64.URL_SAFE);

			for( int i = 0, k = 0, w = 0; i < buf.length; i++ ) {
				// The shift is a key byte plus a weight plus a position term taken after both
				// indexes advance: for a 4 byte buffer the first byte gets (4-1)*(4-1)=9.
				int c = key[k++] + weights[w++] + ((buf.length-k)*(buf.length-w));
				if(k >= key.length) k = 0;
				if( w >= weights.length ) w = 0;
				// Byte arithmetic wraps modulo 256, and decoding subtracts the same value per
				// position, so the round trip restores the bytes.
				if( encFlag > 0 )
					buf[i] += c;
				else
					buf[i] -= c;
			}
	
			if( encFlag > 0 )
				return Base64.encodeToString(buf, Base64.URL_SAFE);
			else
				return new String(buf, "utf-8");
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	public static String getColorString(int color) {
		int a = Color.alpha(color);
		int r = Color.red( color );
		int g = Color.green( color );
		int b = Color.blue( color );
		// A zero alpha gives six digits, so 0x00102030 becomes "#102030" while 0xFF102030 becomes
		// "#FF102030".
		if( a == 0 )
			return String.format("#%02X%02X%02X", r, g, b);
		else
			return String.format("#%02X%02X%02X%02X", a, r, g, b);
	}
	
	public static String getPathExtension(String path) {
		int pos = path.lastIndexOf('.');
		// Uses the last dot, so "a/b.tar.gz" gives "gz", and a path with no dot gives "".
		if( pos == -1 ) 
			return "";
		else
			return path.substring(pos+1);
	}
	
	public static String getLastPathComponent(String path) {
		int pos = path.lastIndexOf('/');
		// A path with no '/' gives an empty string, not the path itself.
		if( pos == -1 )
			return "";
		else
			return path.substring(pos+1);
	}
	
	/**
	 * Returns null for a null object, a missing name or a value getString rejects.
	 */
	public static String getJSONString(JSONObject obj, String name) {
		if( obj == null )
			return null;
		else if( !obj.has(name) )
			return null;
		try {
			return obj.getString(name);
		} catch(JSONException ex) {
			return null;
		}
	}
	
	// Replaces each occurrence of from, searched from start, that ends at or before cutPos
	public static void replaceOccurrencesOfString(StringBuilder sb, int start, int cutPos, String from, String to) {
		int fromLength = from.length();
		int toLength = to.length();
		int pos;
		while( (pos = sb.indexOf(from, start)) != -1 ) {
			if( (pos + fromLength) <= cutPos ) {
				sb.replace(pos, pos+fromLength, to);
				// Searching resumes after the inserted text, so a replacement that contains from
				// is not matched again.
				start = pos + toLength;
				// cutPos moves by the length change so it marks the same boundary: "aXbXc" with
				// cutPos 4, "X" to "YY" replaces both X, and cutPos ends at 6.
				cutPos = cutPos + (toLength - fromLength);
			} else
				break;
		}
	}
	
	public static void drawBitmap(Canvas canvas, Bitmap bm, Rect src, RectF dst, Paint paint) {
		// On ICE_CREAM_SANDWICH and later a null source rectangle is replaced by the whole
		// bitmap's bounds.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && src == null) {
			src = new Rect(0, 0, bm.getWidth(), bm.getHeight());
		}
		canvas.drawBitmap(bm, src, dst, paint);
	}
	
	public static boolean equals(String obj1, String obj2) {
		// Two nulls count as equal; one null against a string does not.
		return (obj1 == null && obj2 == null) || (obj1 != null && obj1.equals(obj2));
	}
	
	public static void putKeyPath(Map<String, Object> map, String keyPath, Object value) {
		// StringTokenizer skips empty tokens, so "a..b" acts like "a.b"; an empty keyPath makes
		// nextToken throw.
		StringTokenizer tokenizer = new StringTokenizer(keyPath, ".");
		while (true) {
			String key = tokenizer.nextToken();
			if (tokenizer.hasMoreTokens()) {
				Object next = map.get(key);
				// A missing or non-map value on the way is replaced by a new HashMap, so "a.b" = 1
				// turns {a: "x"} into {a: {b: 1}}.
				if (!(next instanceof Map)) {
					next = new HashMap<String, Object>();
					map.put(key, next);
				}

				map = (Map<String, Object>)next;
			} else {
				map.put(key, value);
				break;
			}
		}
	}
	
	public static Object getKeyPath(Map<String, Object> map, String keyPath)
	{
		Object object = null;
		StringTokenizer tokenizer = new StringTokenizer(keyPath, ".");
		while (true) {
			String key = tokenizer.nextToken();
			object = map.get(key);
			// The walk stops at the first value that is not a map and returns it even if tokens
			// remain, so "a.b" on {a: "x"} gives "x".
			if (tokenizer.hasMoreTokens() && (object instanceof Map)) {
				map = (Map<String, Object>)object;
			} else {
				break;
			}
		}

		return object;
	}
}
