/*
 * Records browsing history in two tables. webinfo holds one row per URL hash with the title, a PNG
 * favicon, its hash and a color. history holds visit rows that reference webinfo by url_hash and
 * carry a time. put fills both, and the update methods later refresh a page's title or favicon in
 * webinfo. The read methods join the two tables, newest first, and wrap each row in a HistoryItem.
 * While being built, a HistoryItem works out its display domain and its date and time strings.
 */
package ru.pelraro.search.db.webinfo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ru.pelraro.search.R;
import ru.pelraro.search.util.BitmapUtils;
import ru.pelraro.search.util.DateUtils;
import ru.pelraro.search.util.ThisApplication;
import ru.pelraro.search.util.UrlUtils;

public class HistoryTable extends BaseTable {

	public HistoryTable(Context context) {
		super(context);
	}
	
	/**
	 * Returns true only when a webinfo row exists for the URL and its stored favicon_hash differs
	 * from faviconHash. With no row, nothing is written and the result is false. favicon must be
	 * non-null whenever the hashes differ, because it is compressed.
	 */
	public boolean updateFaviconIfNecessary(String url, int faviconHash, Bitmap favicon, int averageColor) {
		Cursor cursor = getDb().rawQuery("SELECT favicon_hash FROM webinfo WHERE url_hash=" + url.hashCode() + ";", null);
		
		boolean updated = false;
		
		if (cursor.moveToFirst()) {
			if (cursor.getInt(cursor.getColumnIndex("favicon_hash")) != faviconHash) {
				updated = true;
				
				ContentValues values = new ContentValues();
				values.put("favicon_hash", faviconHash);
				
				ByteArrayOutputStream iconByteArrayOutputStream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument of 100 has no effect on the output.
				favicon.compress(Bitmap.CompressFormat.PNG, 100, iconByteArrayOutputStream);
				values.put("favicon", iconByteArrayOutputStream.toByteArray());
				
				values.put("color", averageColor);
				
				String[] whereArgs = { url.hashCode() + "" };
				getDb().update("webinfo", values, "url_hash=?", whereArgs);
			}
		}
		
		cursor.close();
		
		return updated;
	}
	
	public boolean updateTitleIfNecessary(String url, String title) {
		Cursor cursor = getDb().rawQuery("SELECT title FROM webinfo WHERE url_hash=" + url.hashCode() + ";", null);
		
		boolean updated = false;
		
		if (cursor.moveToFirst()) {
			// This compares the stored title with the new one using equals, so a title with
			// identical text causes no write.
			if (!cursor.getString(cursor.getColumnIndex("title")).equals(title)) {
				updated = true;
				
				ContentValues values = new ContentValues();
				values.put("title", title);
				
				String[] whereArgs = { url.hashCode() + "" };
				getDb().update("webinfo", values, "url_hash=?", whereArgs);
			}
		}
		
		cursor.close();
		
		return updated;
	}
	
	/**
	 * Inserts the page into webinfo if its URL hash is not there yet. For history items, it then
	 * records the visit, so that a repeat visit on the same day updates that day's history time
	 * instead of adding a row. An existing webinfo row is left untouched here;
	 * updateTitleIfNecessary and updateFaviconIfNecessary change it.
	 */
	public void put(HistoryItem historyItem) {
		Cursor cursor = getDb().rawQuery("SELECT COUNT(*) FROM webinfo WHERE url_hash=" + historyItem.getUrl().hashCode() + ";", null);
		cursor.moveToFirst(); 
		
		if (cursor.getInt(0) == 0) {
			ContentValues values = new ContentValues();
			values.put("title", historyItem.getTitle());
			
			byte[] byteArray = null;
			
			Bitmap bitmap = historyItem.getFavicon();
			
			if (bitmap != null) {
				ByteArrayOutputStream iconByteArrayOutputStream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, iconByteArrayOutputStream);
				byteArray = iconByteArrayOutputStream.toByteArray();
			}
			
			// The hash and color are computed from the same bitmap that gets stored, so a later
			// updateFaviconIfNecessary can compare against this hash.
			values.put("favicon_hash", BitmapUtils.getBitmapHash(historyItem.getFavicon()));
			values.put("favicon", byteArray);
			values.put("color", BitmapUtils.getDominantColor(historyItem.getFavicon()));
			values.put("url_hash", historyItem.getUrl().hashCode());
			values.put("url", historyItem.getUrl());
			
			getDb().insert("webinfo", null, values);
		}
		
		cursor.close();
		
		// начало текущего дня
		Calendar calendar = Calendar.getInstance();
		
		// Subtracting the current hour, minute and second moves the calendar back to the start of
		// the day. Milliseconds are not cleared, so 14:35:20.500 becomes 00:00:00.500.
		calendar.add(Calendar.HOUR_OF_DAY, -calendar.get(Calendar.HOUR_OF_DAY));
		calendar.add(Calendar.MINUTE, -calendar.get(Calendar.MINUTE));
		calendar.add(Calendar.SECOND, -calendar.get(Calendar.SECOND));
		
		// Items with isHistory false only make sure a webinfo row exists. No visit is logged for
		// them.
		if (historyItem.isHistory()) {
			cursor = getDb().rawQuery("SELECT COUNT(*) FROM history WHERE url_hash=" + historyItem.getUrl().hashCode() + " AND time>" + calendar.getTimeInMillis() + ";", null);
			cursor.moveToFirst(); 
			
			if (cursor.getInt(0) > 0) {
				ContentValues values = new ContentValues();
				values.put("time", historyItem.getTime());
				
				String[] whereArgs = { calendar.getTimeInMillis() + "", historyItem.getUrl().hashCode() + ""};
				// Every history row for this URL from the start of the day on gets the new visit
				// time.
				getDb().update("history", values, "time>=? AND url_hash=?", whereArgs);
			}
			else {
				ContentValues values = new ContentValues();
				values.put("url_hash", historyItem.getUrl().hashCode());
				values.put("time", historyItem.getTime());
				
				getDb().insert("history", null, values);
			}
		}
		
		cursor.close();
		
	}
	
	/**
	 * The query must return _id, title, url, time, favicon and color columns. The public getters
	 * supply a webinfo-history join for this.
	 */
	private ArrayList<HistoryItem> getWithQuery(String query) {
		ArrayList<HistoryItem> history = new ArrayList<HistoryItem>();
		
		Cursor cursor = getDb().rawQuery(query, null);
		
		while (cursor.moveToNext()) {
			int id = cursor.getInt(cursor.getColumnIndex("_id"));
			String title = cursor.getString(cursor.getColumnIndex("title"));
			String url = cursor.getString(cursor.getColumnIndex("url"));
			long time = cursor.getLong(cursor.getColumnIndex("time"));
			
			byte[] byteArray = cursor.getBlob(cursor.getColumnIndex("favicon"));
			Bitmap favicon = null;
			
			// A NULL favicon blob, as stored by put when the item had no bitmap, gives a null
			// favicon instead of a decode call.
			if (byteArray != null) {
				favicon = BitmapUtils.decodeByteArray(byteArray);
			}
			
			int averageColor = cursor.getInt(cursor.getColumnIndex("color"));
			
			history.add(new HistoryItem(id, title, favicon, averageColor, url, time));
		}
		
		cursor.close();
		
		return history;
	}
	
	/**
	 * Counts visit rows in history, not distinct pages in webinfo.
	 */
	public int getCount() {
		Cursor cursor = getDb().rawQuery("SELECT COUNT(*) FROM history", null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}
	
	public void deleteById(int id) {
		
		SQLiteDatabase db = getDb();
		
		// The id is an int concatenated into the SQL text, and deleting it leaves the matching
		// webinfo row in place.
		db.execSQL("DELETE FROM history WHERE _id=" + id);
	}
	
	public void clear() {
		getDb().delete("history", null, null);
	}
	
	/**
	 * SQLite's "LIMIT a, b" form takes the offset first, so offset 20 with limit 10 returns the
	 * 21st to 30th newest visits.
	 */
	public ArrayList<HistoryItem> getWithLimitAndOffset(long historySizeLimit, long offset) {
		return getWithQuery("SELECT * FROM webinfo, history "
				+ "WHERE webinfo.url_hash=history.url_hash "
				+ "ORDER BY time DESC LIMIT " + offset + ", " + historySizeLimit + ";");
	}
	
	public ArrayList<HistoryItem> getWithOffset(long offset) {
		// A negative count is SQLite's "no limit": every visit from the offset on.
		return getWithQuery("SELECT * FROM webinfo, history "
				+ "WHERE webinfo.url_hash=history.url_hash "
				+ "ORDER BY time DESC LIMIT " + offset + ", -1;");
	}
	
	public ArrayList<HistoryItem> getAll() {
		return getWithQuery("SELECT * FROM webinfo, history "
				+ "WHERE webinfo.url_hash=history.url_hash "
				+ "ORDER BY time DESC;");
	}
	
	/**
	 * Display strings are computed once in init, so they reflect the locale and current day at the
	 * time of construction, not at display.
	 */
	public static class HistoryItem {
		private int mId;
		private String mTitle;
		private Bitmap mFavicon;
		private int mColor;
		private String mUrl;
		private long mTime;
		private String mTimeString;
		private String mDateString;
		private String mDomainOrVertical;
		private boolean mHistory;
		
		/**
		 * mTime must be assigned before forceGetDateString and forceGetTimeString run, because
		 * both read it.
		 */
		private void init(int id, String title, Bitmap favicon, String url, long time, int color, boolean isHistory) {
			mId = id;
			mTitle = title;
			mUrl = url;
			mFavicon = favicon;
			
			// For these URLs, the vertical name is replaced by its history label when it matches
			// one of the six known app strings. Any other vertical name is kept exactly as
			// UrlUtils returned it.
			if (UrlUtils.isGoMailRu(url)) {
				mDomainOrVertical = UrlUtils.getVerticalFromGoMailRuUrl(url);
				
				if (mDomainOrVertical.equals(ThisApplication.context.getResources().getString(R.string.msearch_app))) {
					mDomainOrVertical = ThisApplication.context.getResources().getString(R.string.vertical_history_msearch_app);
				}
				else if (mDomainOrVertical.equals(ThisApplication.context.getResources().getString(R.string.mimages_app))) {
					mDomainOrVertical = ThisApplication.context.getResources().getString(R.string.vertical_history_mimages_app);
				}
				else if (mDomainOrVertical.equals(ThisApplication.context.getResources().getString(R.string.mvideo_app))) {
					mDomainOrVertical = ThisApplication.context.getResources().getString(R.string.vertical_history_mvideo_app);
				}
				else if (mDomainOrVertical.equals(ThisApplication.context.getResources().getString(R.string.mnews_app))) {
					mDomainOrVertical = ThisApplication.context.getResources().getString(R.string.vertical_history_mnews_app);
				}
				else if (mDomainOrVertical.equals(ThisApplication.context.getResources().getString(R.string.manswer_app))) {
					mDomainOrVertical = ThisApplication.context.getResources().getString(R.string.vertical_history_manswer_app);
				}
				else if (mDomainOrVertical.equals(ThisApplication.context.getResources().getString(R.string.mapps_app))) {
					mDomainOrVertical = ThisApplication.context.getResources().getString(R.string.vertical_history_mapps_app);
				}
			}
			else {
				// Text that UrlUtils does not treat as a URL is shown as it is, while real URLs
				// are shown as their host.
				if (UrlUtils.isUrl(url)) {
					mDomainOrVertical = Uri.parse(url).getHost();
				}
				else {
					mDomainOrVertical = url;
				}
			}
			
			mTime = time;
			mDateString = forceGetDateString();
			mTimeString = forceGetTimeString();
			mColor = color;
			mHistory = isHistory;
		}
		
		/**
		 * This takes the database _id, as built by getWithQuery. The other two constructors use -1
		 * for items that have not yet been read from the table.
		 */
		public HistoryItem(int id, String title, Bitmap favicon, int color, String url, long time) {
			init(id, title, favicon, url, time, color, true);
		}
		
		public HistoryItem(String title, Bitmap favicon, int color, String url, long time) {
			init(-1, title, favicon, url, time, color, true);
		}
		
		public HistoryItem(String title, Bitmap favicon, int color, String url, long time, boolean isHistory) {
			init(-1, title, favicon, url, time, color, isHistory);
		}

		public int getId() {
			return mId;
		}
		
		public String getTitle() {
			return mTitle;
		}
		
		public Bitmap getFavicon() {
			return mFavicon;
		}
		
		public int getFaviconColor() {
			return mColor;
		}
		
		public String getUrl() {
			return mUrl;
		}
		
		public String getDomainOrVertical() {
			return mDomainOrVertical;
		}
		
		public long getTime() {
			return mTime;
		}
		
		private String forceGetTimeString() {
			Date date = new Date(mTime);
			// The pattern gives a 24-hour clock in the default time zone, so a visit at 2:05 PM
			// shows as 14:05.
			DateFormat df = new SimpleDateFormat("HH:mm");
			
			return df.format(date).toString();
		}
		
		private String forceGetDateString() {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(mTime);
			// Calendar.MONTH is zero-based and is passed as it is to DateUtils.getMonth. The
			// result is the day, the month text and the year, separated by spaces.
			String result = "" + calendar.get(Calendar.DAY_OF_MONTH) + " " + DateUtils.getMonth(calendar.get(Calendar.MONTH)) + " " + calendar.get(Calendar.YEAR);
			
			String relativeDay = DateUtils.getRelative(mTime);
			
			// A non-empty relative label from DateUtils goes before the date, separated by a
			// comma. An empty label leaves the plain date.
			if (!relativeDay.equals("")) {
				result = relativeDay + ", " + result;
			}
			
			return result;
		}
		
		public String getTimeString() {
			return mTimeString;
		}
		
		public String getDateString() {
			return mDateString;
		}
		
		public boolean isHistory() {
			return mHistory;
		}
	};
}
