/*
 * Downloads a JSON news feed, saves its images, and stores the entries in the news table, then
 * reads them back as News objects. The constructor decides whether to fetch, using the last update
 * time kept in shared preferences. Fetching goes load, then parseNews, then set for each entry,
 * then loadFinish, which records the new update time. The field db is shared by these methods.
 * parseNews opens it before the set calls and closes it afterwards, and get and clearOldNews each
 * open and close their own handle.
 */
package ru.pelraro.search.db.news;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.search.HttpTransportManager;
import ru.pelraro.search.db.MailRuBrowserSharedPreferences;
import ru.pelraro.search.util.DebugLog;
import ru.pelraro.search.util.FileSystem;

public class NewsTable {
	
	public final static String TAG = "NewsTable";
	
	private NewsDbOpenHelper dbOpenHelper;
	private SQLiteDatabase db;
	private Context context;
	
	private static final String NEWS_FEED_URL = "http://feed.example/bfeed";
	
	private static final String	JSON_TEXT = "text";
	private static final String JSON_IMAGE = "image";
	private static final String JSON_QUERY_TEXT = "query_text";
	
	/**
	 * The refresh period in milliseconds: 2*60*60*1000 = 7,200,000, which is two hours.
	 */
	private Integer timeUpdate = 2*60*60*1000;
	
/**
 * With loadType 1 the feed always loads. With 0 it loads only when the last completed update is
 * older than timeUpdate. Any other value loads nothing.
 */
public NewsTable(Context context, int loadType) {
		
		this.context = context;
		dbOpenHelper = new NewsDbOpenHelper(this.context);

		// This is the value loadFinish last wrote. With loadType 0 it is compared against the
		// current time, for example a fetch at 3 hours after the last update is 10,800,000 >
		// 7,200,000, so it reloads.
		long dateUpdateDB = MailRuBrowserSharedPreferences.getInstance().getDateUpdateDb();
		
		// 1 - принудительное обновление, 0 - обновление, если данные устарели
		if (loadType == 1){
			// The fetch runs on the thread that constructs this object.
			load();
		} else if (loadType == 0) {
			if ((System.currentTimeMillis() - dateUpdateDB) > timeUpdate)
				load();
		}
	}
	
	public void load (){
		DebugLog.log(TAG + ":doInBackground", "Start Update thread");	
		try {
			// doGet, getResponseBody and parseNews run one after another. A network exception
			// skips parsing, so the stored news and the update time stay as they were.
			HttpResponse response = HttpTransportManager.doGet(NEWS_FEED_URL, null, null);
			if(response == null){
				DebugLog.log(TAG + ":doInBackground", "response null");
			}
			
			String json = HttpTransportManager.getResponseBody(response);
			parseNews(json);
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void parseNews(String json){
		
		DebugLog.log(TAG + ":parseNews", json);
		
		try {
			JSONArray jsonArray = new JSONArray(json);
			
			// An empty array leaves the old rows and image files in place. Only a non-empty feed
			// replaces them.
			if(jsonArray.length() != 0 ){
				clearOldNews();
				FileSystem.removeAll(context);
			}
			
			// This assignment must come before the loop, because set writes through the db field
			// and has no handle of its own.
			db = dbOpenHelper.getReadableDatabase(); 
			for ( int i = 0; i < jsonArray.length(); i++ ) {
				set(jsonArray.getJSONObject(i).getString(JSON_QUERY_TEXT), 
					jsonArray.getJSONObject(i).getString(JSON_TEXT),  
					FileSystem.save(context, jsonArray.getJSONObject(i).getString(JSON_IMAGE)));
			}
			db.close();
			
			// This is reached only after every entry was parsed and inserted. A JSONException
			// skips it, so a loadType 0 request will try again next time.
			loadFinish();
			
		} catch (JSONException e) {
			e.printStackTrace();
			// An entry without a key stops the loop with the database still open.
			if (db != null && db.isOpen())
				db.close();
		}
	}
	
	public void loadFinish() {
		MailRuBrowserSharedPreferences.getInstance().putDateUpdateDb(System.currentTimeMillis());
	}
	
	/**
	 * This requires db to already be open, as parseNews arranges. Called with a closed or null db,
	 * the insert has no handle to use.
	 */
	public void set(String query, String title, String image_name){

		ContentValues values = new ContentValues();
		values.put(NewsDbOpenHelper.TABLE_NEWS_QUERY, query );
		values.put(NewsDbOpenHelper.TABLE_NEWS_TITLE, title);
		values.put(NewsDbOpenHelper.TABLE_NEWS_IMAGE_NAME, image_name );
			
		db.insert(NewsDbOpenHelper.TABLE_NEWS_NAME, null, values);				
	}
	
	public List<News> get(){
		List<News> news = new ArrayList<News>();
		db = dbOpenHelper.getReadableDatabase();
	
		Cursor cursor;	
		// The query has no ORDER BY, so items come back in whatever order SQLite returns the rows.
		cursor = db.rawQuery("SELECT * FROM " + NewsDbOpenHelper.TABLE_NEWS_NAME + ";" , null);
		
		while(cursor.moveToNext()){
			String query = cursor.getString(cursor.getColumnIndex(NewsDbOpenHelper.TABLE_NEWS_QUERY));
			String title = cursor.getString(cursor.getColumnIndex(NewsDbOpenHelper.TABLE_NEWS_TITLE));
			String image_name = cursor.getString(cursor.getColumnIndex(NewsDbOpenHelper.TABLE_NEWS_IMAGE_NAME));
			
			news.add(new News(query, title, image_name));
		}
		cursor.close();
		db.close();
		
		return news;
	}

	private void clearOldNews(){	
		// Deleting with a null where clause removes every row. The handle is closed here, before
		// parseNews opens a new one.
		db = dbOpenHelper.getReadableDatabase();
		db.delete(NewsDbOpenHelper.TABLE_NEWS_NAME, null, null);
		db.close();
	}

	/**
	 * This is a non-static inner class, so each News instance holds a reference to the NewsTable
	 * that created it.
	 */
	public class News{
		String query;
		String title;
		String image_name;
		
		public News(String query, String title, String image_name){
			this.query = query;
			this.title = title;
			this.image_name = image_name;
		}
		
		public String getQuery(){
			return query;
		}
		public String getTitle(){
			return title;
		}
		public String getImageName(){
			return image_name;
		}
	}
	
}
