/*
 * Defines the SQLite schema of the web-info database and creates or upgrades it through
 * SQLiteOpenHelper. Four tables share one key scheme: webinfo holds title, URL, favicon and color
 * once per URL hash, while tabs, history and favorited refer to pages only by that same url_hash
 * value. Each create, upgrade and open is also reported to AppUpdateController with the
 * application context.
 */
package ru.pelraro.search.db.webinfo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.pelraro.search.util.AppUpdateController;
import ru.pelraro.search.util.DebugLog;

public class WebInfoDbOpenHelper extends SQLiteOpenHelper {
    public static final String TAG = "WebInfoDbOpenHelper";

    private static final String DB_NAME = "MailRuBrowser_HistoryBookmarks";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, and
     * onUpgrade changes the schema only when the target is version 2.
     */
    private static final int DB_VERSION = 2;

    public static final String TABLE_WEBINFO_NAME = "webinfo";
    public static final String TABLE_WEBINFO_URL_HASH = "url_hash";
    public static final String TABLE_WEBINFO_FAVICON_HASH = "favicon_hash";
    public static final String TABLE_WEBINFO_FAVICON_COLOR = "color";
    public static final String TABLE_WEBINFO_FAVICON = "favicon";
    public static final String TABLE_WEBINFO_TITLE = "title";
    public static final String TABLE_WEBINFO_URL = "url";

    /**
     * url_hash is the primary key, so each page hash can have only one row here, and the other
     * tables join on it.
     */
    private static final String CREATE_TABLE_WEBINFO = "create table " + TABLE_WEBINFO_NAME + " ( " +
            TABLE_WEBINFO_URL_HASH + " integer primary key, " +
            TABLE_WEBINFO_TITLE + " TEXT," +
            TABLE_WEBINFO_URL + " TEXT," +
            TABLE_WEBINFO_FAVICON_HASH + " integer," +
            TABLE_WEBINFO_FAVICON_COLOR + " integer," +
            TABLE_WEBINFO_FAVICON + " BLOB)";
    private static final String DROP_TABLE_WEBINFO =
            "drop table if exists " + TABLE_WEBINFO_NAME;

    public static final String TABLE_TABS_NAME = "tabs";
    public static final String TABLE_TABS_UUID_MOSTSIGBITS = "uuid_mostsigbits";
    public static final String TABLE_TABS_URL_HASH = "url_hash";
    public static final String TABLE_TABS_WEBVIEW_STATE = "webview_state";
    public static final String TABLE_TABS_UUID_REFERER_MOSTSIGBITS = "uuid_referer_mostsigbits";
    public static final String TABLE_TABS_UUID_LEASTSIGBITS = "uuid_leastsigbits";
    public static final String TABLE_TABS_UUID_REFERER_LEASTSIGBITS = "uuid_referer_leastsigbits";
    public static final String TABLE_TABS_SORT = "sort";

    private static final String DROP_TABLE_TABS = "drop table if exists " + TABLE_TABS_NAME;
    /**
     * tabs has no primary key, so duplicate rows are accepted. The tab UUID and the referer UUID
     * are each stored as two separate long columns.
     */
    private static final String CREATE_TABLE_TABS = "create table " + TABLE_TABS_NAME + " ( " +
            TABLE_TABS_UUID_MOSTSIGBITS + " LONG," +
            TABLE_TABS_UUID_LEASTSIGBITS + " LONG," +
            TABLE_TABS_URL_HASH + " integer, " +
            TABLE_TABS_WEBVIEW_STATE + " BLOB, " +
            TABLE_TABS_UUID_REFERER_MOSTSIGBITS + " LONG," +
            TABLE_TABS_UUID_REFERER_LEASTSIGBITS + " LONG," +
            TABLE_TABS_SORT + " INTEGER)";

    public static final String TABLE_HISTORY_NAME = "history";
    public static final String TABLE_HISTORY_TIME = "time";
    public static final String TABLE_HISTORY_URL_HASH = "url_hash";
    public static final String TABLE_HISTORY_UID = "_id";
    /**
     * _id is autoincrement, so each visit gets its own row with its own time, even when the
     * url_hash is the same.
     */
    private static final String CREATE_TABLE_HISTORY = "create table " + TABLE_HISTORY_NAME + " ( " +

            TABLE_HISTORY_UID + " integer primary key autoincrement, " +
            TABLE_HISTORY_URL_HASH + " integer," +
            TABLE_HISTORY_TIME + " long)";
    private static final String DROP_TABLE_HISTORY =
            "drop table if exists " + TABLE_HISTORY_NAME;

    public static final String TABLE_FAVORITED_NAME = "favorited";
    public static final String TABLE_FAVORITED_URL_HASH = "url_hash";
    public static final String TABLE_FAVORITED_SORT = "sort";
    public static final String TABLE_FAVORITED_TITLE = "title";
    private static final String DROP_TABLE_FAVORITED =
            "drop table if exists " + TABLE_FAVORITED_NAME;
    /**
     * Keyed by url_hash, so a page can appear in this table only once.
     */
    private static final String CREATE_TABLE_FAVORITED = "create table " + TABLE_FAVORITED_NAME + " ( " +
            TABLE_FAVORITED_URL_HASH + " integer primary key, " +
            TABLE_FAVORITED_TITLE + " text," +
            TABLE_FAVORITED_SORT + " long)";

    private Context appContext;

    /**
     * Keeping the application context rather than the one passed in means the helper does not keep
     * a shorter-lived context, such as an Activity, reachable.
     */
    public WebInfoDbOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        appContext = context.getApplicationContext();
    }

    /**
     * Runs only when no database file exists yet. It creates all four tables in one go, then tells
     * AppUpdateController about the fresh database.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        DebugLog.log(TAG, "onCreate");
        db.execSQL(CREATE_TABLE_WEBINFO);
        db.execSQL(CREATE_TABLE_TABS);
        db.execSQL(CREATE_TABLE_HISTORY);
        db.execSQL(CREATE_TABLE_FAVORITED);

        AppUpdateController.onCreateDb(appContext);
    }

    /**
     * An upgrade to version 2 discards all webinfo, favorited and history data by dropping and
     * recreating those tables, while tabs is only created and not dropped. Other target versions
     * leave the schema unchanged, but onUpdateDb is still called.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion == 2) {
            db.execSQL(DROP_TABLE_WEBINFO);
            db.execSQL(CREATE_TABLE_WEBINFO);
            db.execSQL(DROP_TABLE_FAVORITED);
            db.execSQL(CREATE_TABLE_FAVORITED);
            db.execSQL(DROP_TABLE_HISTORY);
            db.execSQL(CREATE_TABLE_HISTORY);
            db.execSQL(CREATE_TABLE_TABS);
        }

        AppUpdateController.onUpdateDb(appContext);
    }

    /**
     * super.onOpen runs first, then AppUpdateController is notified on every open.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        AppUpdateController.onOpenDb(appContext);
    }
}
