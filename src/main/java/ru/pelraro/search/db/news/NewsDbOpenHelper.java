/*
 * Creates and opens the SQLite database for news items, which holds one table of query, title and
 * image-name text columns. Its constructor passes a fixed database name and version to
 * SQLiteOpenHelper, which calls onCreate the first time the file is opened, and that call builds
 * the table.
 */
package ru.pelraro.search.db.news;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.pelraro.search.util.DebugLog;

// Класс для подключения к базе данных
public class NewsDbOpenHelper extends SQLiteOpenHelper {

	public final static String TAG = "NewsDbOpenHelper";

	
	//Имя базы новостей
	private static final String DB_NAME = "MailRuBrowser_News"; 
	/**
	 * The helper compares this version with the one stored in the file to decide whether onUpgrade
	 * is called.
	 */
	private static final int DB_VERSION = 1; 
	public static final String TABLE_NEWS_NAME = "news"; 
	public static final String TABLE_NEWS_UID = "_id";
	public static final String TABLE_NEWS_QUERY = "query";
	public static final String TABLE_NEWS_TITLE = "title";
	public static final String TABLE_NEWS_IMAGE_NAME = "image_name";
	
	private static final String CREATE_TABLE_NEWS = 
			"create table "+ TABLE_NEWS_NAME +" ( "+ 
			TABLE_NEWS_UID+" integer primary key autoincrement, "+ 
			TABLE_NEWS_QUERY+" TEXT," + 
			TABLE_NEWS_TITLE+" TEXT," + 
			TABLE_NEWS_IMAGE_NAME +" TEXT)";
	
	private static final String DROP_TABLE_NEWS ="drop table if exists "+TABLE_NEWS_NAME; 

	//Конструктор
	public NewsDbOpenHelper(Context context) { 
		super(context, DB_NAME, null, DB_VERSION); 
	} 

	//Вызывается при создании базы
	public void onCreate(SQLiteDatabase db) { 
		DebugLog.log(TAG , "onCreate");
		// The id column autoincrements, so the table only needs the three text columns for
		// inserted rows.
		db.execSQL(CREATE_TABLE_NEWS); 
	} 

	//Вызывается при обновлении базы
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
}
