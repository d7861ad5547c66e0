/*
 * Looks up the stored title, URL, favicon, favicon hash and color of a page in the webinfo table
 * by the String hash of its URL, and returns them as an immutable WebInfoItem.
 */
package ru.pelraro.search.db.webinfo;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import ru.pelraro.search.util.BitmapUtils;

public class WebInfoTable extends BaseTable {

    public WebInfoTable(Context context) {
        super(context);
    }

    /**
     * The hash is the table's primary key, so at most one row matches; for example, the URL "ab"
     * has hash 97*31+98 = 3105. A different URL with an equal hash returns that row, whose saved
     * URL then differs from the argument. A null url throws on hashCode.
     */
    public WebInfoItem getByUrl(String url) {
        int hash = url.hashCode();

        Cursor cursor = getDb().rawQuery("SELECT * " +
                " FROM " + WebInfoDbOpenHelper.TABLE_WEBINFO_NAME +
                " WHERE " + WebInfoDbOpenHelper.TABLE_WEBINFO_URL_HASH + "=" + hash + " LIMIT 1;", null);
        if (cursor.moveToFirst()) {
            String title = cursor.getString(cursor.getColumnIndex(WebInfoDbOpenHelper.TABLE_WEBINFO_TITLE));
            String saved_url = cursor.getString(cursor.getColumnIndex(WebInfoDbOpenHelper.TABLE_WEBINFO_URL));
            Bitmap favicon = BitmapUtils.decodeByteArray(cursor.getBlob(cursor.getColumnIndex(WebInfoDbOpenHelper.TABLE_WEBINFO_FAVICON)));
            int favicon_hash = cursor.getInt(cursor.getColumnIndex(WebInfoDbOpenHelper.TABLE_WEBINFO_FAVICON_HASH));
            int favicon_color = cursor.getInt(cursor.getColumnIndex(WebInfoDbOpenHelper.TABLE_WEBINFO_FAVICON_COLOR));
            // The cursor is closed on both the found and the not-found paths, and the database
            // itself stays open.
            cursor.close();
            return new WebInfoItem(title, saved_url, favicon, favicon_hash, favicon_color);
        }
        cursor.close();
        return null;
    }

    /**
     * Read-only snapshot of one webinfo row, with fields set only in the constructor.
     */
    public static class WebInfoItem {
        private String mTitle;
        private String mUrl;
        private Bitmap mFavicon;
        private int mFaviconHash, mColor;

        public WebInfoItem(String title, String url, Bitmap favicon, int faviconHash, int color) {
            mTitle = title;
            mUrl = url;
            mFavicon = favicon;
            mFaviconHash = faviconHash;
            mColor = color;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getUrl() {
            return mUrl;
        }

        public Bitmap getFavicon() {
            return mFavicon;
        }

        public int getFaviconHash() {
            return mFaviconHash;
        }

        public int getColor() {
            return mColor;
        }
    }
}
