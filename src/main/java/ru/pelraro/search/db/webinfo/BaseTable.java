/*
 * Gives the webinfo tables one lazily opened, writable database handle, which subclasses reach
 * through getDb.
 */
package ru.pelraro.search.db.webinfo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class BaseTable {
	private Context context;
	private WebInfoDbOpenHelper dbOpenHelper;
	private SQLiteDatabase db;

	public BaseTable(Context context) {
		this.context = context;
		this.dbOpenHelper = new WebInfoDbOpenHelper(this.context);
	}

	public void open(){
		// A handle is reopened only when it is missing or closed, so repeated open calls reuse one
		// connection.
		if (db == null || !db.isOpen()){
			this.db = dbOpenHelper.getWritableDatabase();
		}
	}
	
	public void close(){
		if (db != null && db.isOpen()){
			db.close();
		}
	}
	
	/**
	 * Subclasses get a usable handle even after close(), because this reopens it on demand.
	 */
	protected SQLiteDatabase getDb() {
		open();
		
		return db;
	}
}
