/*
 * Stores favorited pages in the favorited table, keyed by the hash of the URL string, together
 * with a title and a sort position. The page URL, favicon and color are not stored here. The read
 * methods take them by joining with the webinfo table that HistoryTable fills, on the shared
 * url_hash. All access goes through BaseTable.getDb, which opens the writable handle if needed.
 */
package ru.pelraro.search.db.webinfo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import java.util.ArrayList;

import ru.pelraro.search.util.BitmapUtils;

public class FavoritedTable extends BaseTable {

	public FavoritedTable(Context context) {
		super(context);
	}

	/**
	 * The sort value is the row count before the insert, so with 3 favorites the new one gets 3.
	 * Because get orders by sort DESC, the newest favorite comes first. No check is made for an
	 * existing row with the same hash.
	 */
	public void put(String url, String title) {
		Cursor cursor = getDb().rawQuery("SELECT COUNT(*) FROM favorited", null);
		cursor.moveToFirst(); 
		
		ContentValues values = new ContentValues();
		// String.hashCode is the key, and the URL text itself is not saved in this table.
		values.put("url_hash", url.hashCode());
		values.put("title", title);
		values.put("sort", cursor.getInt(0));
		cursor.close();
			
		getDb().insert("favorited", null, values);
	}
	
	public void update(String url, String title) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		
		// The int hash is bound as a string argument, and SQLite compares it against the integer
		// url_hash column.
		String[] whereArgs = { url.hashCode() + "" };
		getDb().update("favorited", values, "url_hash=?", whereArgs);
	}
	
	public void delete(String url) {
		String[] whereArgs = { url.hashCode() + "" };
		getDb().delete("favorited", "url_hash=?", whereArgs);
	}
	
	public void clear() {
		getDb().delete("favorited", null, null);
	}
	
	public ArrayList<FavoritedItem> get() {
		ArrayList<FavoritedItem> favorites = new ArrayList<FavoritedItem>();
		
		// This is an inner join, so a favorite whose url_hash has no webinfo row is left out of
		// the result.
		Cursor cursor = getDb().rawQuery(
				"SELECT favorited.title, url, favicon, color FROM webinfo, favorited "
				+ "WHERE webinfo.url_hash=favorited.url_hash "
				+ "ORDER BY sort DESC;", null);
		
		while (cursor.moveToNext()) {
			String title = cursor.getString(cursor.getColumnIndex("title"));
			String url = cursor.getString(cursor.getColumnIndex("url"));
			// The favicon blob is passed straight to BitmapUtils.decodeByteArray, with no null
			// check here.
			Bitmap favicon = BitmapUtils.decodeByteArray(cursor.getBlob(cursor.getColumnIndex("favicon")));
			int averageColor = cursor.getInt(cursor.getColumnIndex("color"));
			
			favorites.add(new FavoritedItem(url, title, favicon, averageColor));
		}
		
		cursor.close();
		return favorites;
	}
	
	public FavoritedItem getByUrl(String url) {
		Cursor cursor = getDb().rawQuery(
				"SELECT favorited.title, url, favicon, color FROM webinfo, favorited "
				+ "WHERE webinfo.url_hash=favorited.url_hash "
				+ "AND favorited.url_hash=" + url.hashCode() + " "
				+ "LIMIT 1;", null);
		
		// When no joined row matches, the method returns null rather than an item.
		if (cursor.moveToFirst()) {
			String title = cursor.getString(cursor.getColumnIndex("title"));
			String url_ = cursor.getString(cursor.getColumnIndex("url"));
			Bitmap favicon = BitmapUtils.decodeByteArray(cursor.getBlob(cursor.getColumnIndex("favicon")));
			int averageColor = cursor.getInt(cursor.getColumnIndex("color"));
			cursor.close();
			
			return new FavoritedItem(url_, title, favicon, averageColor);
		}
		
		cursor.close();
		return null;
	}
	
	public boolean isUrlFavorited(String url) {
		Cursor cursor = getDb().rawQuery(
				"SELECT COUNT(*) FROM favorited "
				+ "WHERE url_hash=" + url.hashCode() + " "
				+ "LIMIT 1;", null);
		
		// COUNT(*) always yields one row, so moveToFirst succeeds even when the URL is absent, and
		// the count is then 0.
		cursor.moveToFirst();
		boolean favorited = cursor.getInt(0) > 0;
		cursor.close();
		
		return favorited;
	}
	
	/**
	 * This is a read-only value object built from one joined row. The color field holds the
	 * webinfo color column.
	 */
	public static class FavoritedItem {
		private String mUrl;
		private String mTitle;
		private Bitmap mFavicon;
		private int mDominantColor;
		
		public FavoritedItem(String url, String title, Bitmap favicon, int dominantColor) {
			mUrl = url;
			mTitle = title;
			mFavicon = favicon;
			mDominantColor = dominantColor;
		}
		
		public String getUrl() {
			return mUrl;
		}
		
		public String getTitle() {
			return mTitle;
		}
		
		public Bitmap getFavicon() {
			return mFavicon;
		}
		
		public int getDominantColor() {
			return mDominantColor;
		}
	};
}
