/*
 * Keeps one widget's settings in fields and mirrors them to that widget's row in the settings
 * database. The constructor loads news, colour and up_time from the row, or inserts a new row
 * built from the field defaults when none exists. Each setter writes the whole row back through
 * saveDB, and removeDB deletes it. Every database operation opens a database from the helper, does
 * its query and write, and closes it before returning, so no connection stays open between calls.
 */
package ru.pelraro.search.db.widget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class WidgetSettingsTable {

    public static final String TAG = "WidgetSettingsTable";

    /**
     * Key that ties this object to its row; every query, update and delete filters on it.
     */
    private Integer w_id;
    /**
     * These defaults stay in effect and are written as a new row when the constructor finds
     * nothing stored for the widget.
     */
    private Integer news = 0;
    private String color = "#99004479";
    private Integer up_time = 9000000;
    private WidgetSettingsDbOpenHelper dbOpenHelper;
    private SQLiteDatabase db;
    private Context context;

    public WidgetSettingsTable(Integer w_id, Context context){
        this.w_id = w_id;
        this.context = context;
        this.dbOpenHelper = new WidgetSettingsDbOpenHelper(this.context);
        // Columns are later read by name through getColumnIndex, so the order in the SELECT list
        // does not matter to the reads.
        this.db = dbOpenHelper.getReadableDatabase();
        String selectQuery = "SELECT " + WidgetSettingsDbOpenHelper.TABLE_WIDGET_SETTINGS_NEWS + ", " +
                WidgetSettingsDbOpenHelper.TABLE_WIDGET_SETTINGS_COLOR + ", " + WidgetSettingsDbOpenHelper.TABLE_WIDGET_SETTINGS_UP_TIME +
                " FROM " + WidgetSettingsDbOpenHelper.TABLE_WIDGET_SETTINGS_NAME  + " WHERE " + WidgetSettingsDbOpenHelper.TABLE_WIDGET_SETTINGS_W_ID +
                "=" + this.w_id + ";";
        Cursor cursor = this.db.rawQuery(selectQuery, null);


        // Only the first matching row is read. For example, a widget id of 5 with no stored row
        // keeps news 0 and the default colour, and saveDB then stores them.
        if (cursor.moveToNext()) {
            this.news = cursor.getInt(cursor.getColumnIndex(WidgetSettingsDbOpenHelper.TABLE_WIDGET_SETTINGS_NEWS));
            this.color = cursor.getString(cursor.getColumnIndex(WidgetSettingsDbOpenHelper.TABLE_WIDGET_SETTINGS_COLOR));
            this.up_time = cursor.getInt(cursor.getColumnIndex(WidgetSettingsDbOpenHelper.TABLE_WIDGET_SETTINGS_UP_TIME));
        }
        else{
            // Persisting the defaults here means later setter calls find the row and update it
            // instead of inserting.
            saveDB();
        }

        cursor.close();

        this.db.close();

    }


    public Integer getNews() {
        return this.news;
    }

    /**
     * Each setter writes news, colour and up_time together, so the stored row always matches all
     * current fields.
     */
    public void setNews(Integer news) {
        this.news = news;
        saveDB();
    }

    public String getColor() {
        return this.color;
    }

    public void setColor(String color) {
        this.color = color;
        saveDB();
    }

    private void saveDB(){
        this.db = dbOpenHelper.getReadableDatabase();
        String selectQuery = "SELECT " + WidgetSettingsDbOpenHelper.TABLE_WIDGET_SETTINGS_NEWS + ", " +
                WidgetSettingsDbOpenHelper.TABLE_WIDGET_SETTINGS_COLOR + ", " + WidgetSettingsDbOpenHelper.TABLE_WIDGET_SETTINGS_UP_TIME +
                " FROM " + WidgetSettingsDbOpenHelper.TABLE_WIDGET_SETTINGS_NAME  + " WHERE " + WidgetSettingsDbOpenHelper.TABLE_WIDGET_SETTINGS_W_ID +
                "=" + this.w_id + ";";
        // The same lookup as the constructor decides between insert and update, so repeated saves
        // for one widget update the row made by the first save.
        Cursor cursor = this.db.rawQuery(selectQuery, null);
        ContentValues values = new ContentValues();
        values.put(WidgetSettingsDbOpenHelper.TABLE_WIDGET_SETTINGS_NEWS, this.news);
        values.put(WidgetSettingsDbOpenHelper.TABLE_WIDGET_SETTINGS_COLOR, this.color);
        values.put(WidgetSettingsDbOpenHelper.TABLE_WIDGET_SETTINGS_UP_TIME, this.up_time);
        //Записи для этого виджета нет, добавляем её в БД
        if (!cursor.moveToNext()) {
            // The widget id is added only on insert; an update matches on it in the where clause
            // and leaves it unchanged.
            values.put(WidgetSettingsDbOpenHelper.TABLE_WIDGET_SETTINGS_W_ID, this.w_id);
            this.db.insert(WidgetSettingsDbOpenHelper.TABLE_WIDGET_SETTINGS_NAME, null, values);
        }
        else{
            String whereClause = WidgetSettingsDbOpenHelper.TABLE_WIDGET_SETTINGS_W_ID + "=" + w_id;
            this.db.update(WidgetSettingsDbOpenHelper.TABLE_WIDGET_SETTINGS_NAME, values, whereClause, null);
        }
        cursor.close();

        this.db.close();
    }

    public void removeDB(){
        this.db = dbOpenHelper.getReadableDatabase();
        String selectQuery = "SELECT " + WidgetSettingsDbOpenHelper.TABLE_WIDGET_SETTINGS_NEWS + ", " +
                WidgetSettingsDbOpenHelper.TABLE_WIDGET_SETTINGS_COLOR + ", " + WidgetSettingsDbOpenHelper.TABLE_WIDGET_SETTINGS_UP_TIME +
                " FROM " + WidgetSettingsDbOpenHelper.TABLE_WIDGET_SETTINGS_NAME  + " WHERE " + WidgetSettingsDbOpenHelper.TABLE_WIDGET_SETTINGS_W_ID +
                "=" + this.w_id + ";";
        Cursor cursor = this.db.rawQuery(selectQuery, null);

        // The delete runs only after a matching row is found; with no stored row nothing changes
        // in the database.
        if (cursor.moveToNext()) {
            String whereClause = WidgetSettingsDbOpenHelper.TABLE_WIDGET_SETTINGS_W_ID + "=" + w_id;
            this.db.delete(WidgetSettingsDbOpenHelper.TABLE_WIDGET_SETTINGS_NAME, whereClause, null);
        }
        cursor.close();

        this.db.close();
    }

}
