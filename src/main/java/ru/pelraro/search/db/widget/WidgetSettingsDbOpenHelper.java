/*
 * Defines the single-table SQLite schema for per-widget settings and has the Android helper create
 * it the first time the database is opened. Each row holds an autoincrement id, a widget id, a
 * news value, a colour string and an up_time value. WidgetSettingsTable reads and writes rows
 * through these column constants.
 */
package ru.pelraro.search.db.widget;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.pelraro.search.util.DebugLog;

public class WidgetSettingsDbOpenHelper extends SQLiteOpenHelper {

    public static final String TAG = "WidgetSettingsDbOpenHelper";
    private static final String DB_NAME = "MailRuBrowser_WidgetSettings";
    /**
     * Passed to the superclass, which calls onUpgrade only when this number is higher than the
     * version stored in the database file.
     */
    private static final int DB_VERSION = 1;
    public static final String TABLE_WIDGET_SETTINGS_NAME = "widget_settings";
    public static final String TABLE_WIDGET_SETTINGS_UID = "_id";
    public static final String TABLE_WIDGET_SETTINGS_NEWS = "news";
    public static final String TABLE_WIDGET_SETTINGS_COLOR = "color";
    public static final String TABLE_WIDGET_SETTINGS_W_ID = "w_id";
    public static final String TABLE_WIDGET_SETTINGS_UP_TIME = "up_time";
    private static final String CREATE_TABLE_WIDGET_SETTINGS = "create table "
            + TABLE_WIDGET_SETTINGS_NAME + " ( "
            + TABLE_WIDGET_SETTINGS_UID + " integer primary key autoincrement, "
            + TABLE_WIDGET_SETTINGS_W_ID + " integer,"
            + TABLE_WIDGET_SETTINGS_NEWS + " integer,"
            + TABLE_WIDGET_SETTINGS_COLOR + " TEXT,"
            + TABLE_WIDGET_SETTINGS_UP_TIME + " integer)";
    private static final String DROP_TABLE_WIDGET_SETTINGS = "drop table if exists " 
            + TABLE_WIDGET_SETTINGS_NAME;

    public WidgetSettingsDbOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        DebugLog.log(TAG, "onCreate");
        // Runs only when the database file does not exist yet, so the table is created exactly
        // once per install.
        db.execSQL(CREATE_TABLE_WIDGET_SETTINGS);
    }

    /**
     * Raising DB_VERSION lands here, and with this empty body the existing table and its rows are
     * left as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
