/*
 * Saves the open browser tabs to the tabs table of the web-info database and loads them back in
 * their saved order. Each tab row holds its UUID split into two longs, its serialized WebView
 * state, an optional referer UUID, the String hash of its URL and a sort position. Title, URL,
 * favicon and color are not stored in tabs; on load they are joined in from the webinfo table by
 * that URL hash. putAll writes a whole map with positions 0, 1, 2… and closes the database, get
 * rebuilds an ordered map and closes it, and clear empties the table.
 */
package ru.pelraro.search.db.webinfo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import ru.pelraro.search.tabs.TabInfo;
import ru.pelraro.search.util.BitmapUtils;
import ru.pelraro.search.util.UrlUtils;

public class TabsTable extends BaseTable {

    public TabsTable(Context context) {
        super(context);
    }

    /**
     * The position comes from the map's iteration order, so a LinkedHashMap holding tabs A, B, C
     * stores sort 0, 1, 2 and get returns them in that order. Entries that put skips still use up
     * a number and leave a gap, which ORDER BY tolerates. Existing rows are kept, so without a
     * prior clear the table gains a second copy of each tab.
     */
    public void putAll(LinkedHashMap<UUID, TabInfo> items) {
        int sort = 0;
        for (Map.Entry<UUID, TabInfo> e : items.entrySet()) {
            put(e.getKey(), e.getValue(), sort++);
        }
        // The database is closed once, after all the inserts, rather than once per row.
        getDb().close();
    }

    /**
     * Writes one row, and a tab whose URL is null is skipped entirely. The UUID is stored as its
     * two 64-bit halves because SQLite has no UUID type, and get reassembles it with new
     * UUID(most, least).
     */
    public void put(UUID uuid, TabInfoItem item, int sort) {
        if (item.getUrl() != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(WebInfoDbOpenHelper.TABLE_TABS_UUID_MOSTSIGBITS, uuid.getMostSignificantBits());
            contentValues.put(WebInfoDbOpenHelper.TABLE_TABS_UUID_LEASTSIGBITS, uuid.getLeastSignificantBits());

            try {
                if (item.getState() != null) {
                    // The Bundle is flattened by writing it into a Parcel and taking the Parcel's
                    // raw bytes. get reverses this with unmarshall and readBundle, so the two
                    // sides must stay in step.
                    Parcel p = Parcel.obtain();
                    ByteArrayOutputStream arrayOS = new ByteArrayOutputStream();
                    item.getState().writeToParcel(p, 0);
                    arrayOS.write(p.marshall());
                    p.recycle();
                    contentValues.put(WebInfoDbOpenHelper.TABLE_TABS_WEBVIEW_STATE, arrayOS.toByteArray());
                } else {
                    // An empty blob marks a tab without state, and get checks the length and
                    // leaves the state null for it.
                    contentValues.put(WebInfoDbOpenHelper.TABLE_TABS_WEBVIEW_STATE, new byte[0]);
                }
            } catch (IOException e) {
                // If copying the bytes throws, the state column is left out of this row and the
                // insert still runs.
                e.printStackTrace();
            }

            // Without a referer both halves are stored as SQL NULL, which get detects with isNull.
            contentValues.put(WebInfoDbOpenHelper.TABLE_TABS_UUID_REFERER_MOSTSIGBITS,
                    (item.getReferer() != null ? item.getReferer().getMostSignificantBits() : null));
            contentValues.put(WebInfoDbOpenHelper.TABLE_TABS_UUID_REFERER_LEASTSIGBITS,
                    (item.getReferer() != null ? item.getReferer().getLeastSignificantBits() : null));
            // Only the URL's String.hashCode is kept. It is the join key to webinfo.url_hash, so a
            // tab reappears on load only if a webinfo row with the same hash exists at that time.
            contentValues.put(WebInfoDbOpenHelper.TABLE_TABS_URL_HASH, item.getUrl().hashCode());
            contentValues.put(WebInfoDbOpenHelper.TABLE_TABS_SORT, sort);
            getDb().insert(WebInfoDbOpenHelper.TABLE_TABS_NAME, null, contentValues);
        }
    }

    /**
     * The inner join on the URL hash drops any tab whose page has no webinfo row. ORDER BY sort
     * restores the saved order, which the LinkedHashMap then keeps. A row that throws while being
     * read is skipped and the rest still load, so a bad state blob costs only that one tab.
     */
    public LinkedHashMap<UUID, TabInfo> get() {
        final String rawQuery = "SELECT " +
                "tabs." + WebInfoDbOpenHelper.TABLE_TABS_UUID_MOSTSIGBITS + ", " +
                "tabs." + WebInfoDbOpenHelper.TABLE_TABS_UUID_LEASTSIGBITS + ", " +
                "tabs." + WebInfoDbOpenHelper.TABLE_TABS_WEBVIEW_STATE + ", " +
                "tabs." + WebInfoDbOpenHelper.TABLE_TABS_UUID_REFERER_MOSTSIGBITS + ", " +
                "tabs." + WebInfoDbOpenHelper.TABLE_TABS_UUID_REFERER_LEASTSIGBITS + ", " +
                "webinfo." + WebInfoDbOpenHelper.TABLE_WEBINFO_TITLE + ", " +
                "webinfo." + WebInfoDbOpenHelper.TABLE_WEBINFO_URL + ", " +
                "webinfo." + WebInfoDbOpenHelper.TABLE_WEBINFO_FAVICON + ", " +
                "webinfo." + WebInfoDbOpenHelper.TABLE_WEBINFO_FAVICON_HASH + ", " +
                "webinfo." + WebInfoDbOpenHelper.TABLE_WEBINFO_FAVICON_COLOR + " " +
                "FROM tabs, webinfo " +
                "WHERE tabs." + WebInfoDbOpenHelper.TABLE_TABS_URL_HASH + "=" +
                "webinfo." + WebInfoDbOpenHelper.TABLE_WEBINFO_URL_HASH + " " +
                "ORDER BY tabs." + WebInfoDbOpenHelper.TABLE_TABS_SORT + ";";
        Cursor cursor = getDb().rawQuery(rawQuery, null);

        LinkedHashMap<UUID, TabInfo> map = new LinkedHashMap<>();
        while (cursor.moveToNext()) {
            try {
                Long mostSig = cursor.getLong(cursor.getColumnIndex(WebInfoDbOpenHelper.TABLE_TABS_UUID_MOSTSIGBITS));
                Long leastSig = cursor.getLong(cursor.getColumnIndex(WebInfoDbOpenHelper.TABLE_TABS_UUID_LEASTSIGBITS));
                UUID uuid = new UUID(mostSig, leastSig);

                Bundle webviewState = null;
                byte[] array = cursor.getBlob(cursor.getColumnIndex(WebInfoDbOpenHelper.TABLE_TABS_WEBVIEW_STATE));
                if (array != null && array.length > 0) {
                    Parcel p = Parcel.obtain();
                    p.unmarshall(array, 0, array.length);
                    p.setDataPosition(0);
                    webviewState = p.readBundle();
                    p.recycle();
                }

                Long mostSigRef = cursor.getLong(cursor.getColumnIndex(WebInfoDbOpenHelper.TABLE_TABS_UUID_REFERER_MOSTSIGBITS));
                Long leastSigRef = cursor.getLong(cursor.getColumnIndex(WebInfoDbOpenHelper.TABLE_TABS_UUID_REFERER_LEASTSIGBITS));
                UUID uuidRef = null;
                // getLong never yields null, so check the stored columns for SQL NULL
                if (!cursor.isNull(cursor.getColumnIndex(WebInfoDbOpenHelper.TABLE_TABS_UUID_REFERER_MOSTSIGBITS))
                        || !cursor.isNull(cursor.getColumnIndex(WebInfoDbOpenHelper.TABLE_TABS_UUID_REFERER_LEASTSIGBITS))) {
                    // For example, a row stored with no referer has NULL in both columns, so the
                    // check fails and the referer stays null instead of becoming the UUID built
                    // from 0 and 0.
                    uuidRef = new UUID(mostSigRef, leastSigRef);
                }

                Bitmap favicon = BitmapUtils.decodeByteArray(cursor.getBlob(cursor.getColumnIndex(WebInfoDbOpenHelper.TABLE_WEBINFO_FAVICON)));

                String title = cursor.getString(cursor.getColumnIndex(WebInfoDbOpenHelper.TABLE_WEBINFO_TITLE));
                String url = cursor.getString(cursor.getColumnIndex(WebInfoDbOpenHelper.TABLE_WEBINFO_URL));
                int faviconHash = cursor.getInt(cursor.getColumnIndex(WebInfoDbOpenHelper.TABLE_WEBINFO_FAVICON_HASH));
                int color = cursor.getInt(cursor.getColumnIndex(WebInfoDbOpenHelper.TABLE_WEBINFO_FAVICON_COLOR));

                TabInfo tabItem = new TabInfo();
                tabItem.setTitle(title);
                tabItem.setUrl(url);
                tabItem.setReferer(uuidRef);
                tabItem.setState(webviewState);
                tabItem.setFavicon(favicon);
                tabItem.setFaviconHash(faviconHash);
                tabItem.setColor(color);
                // A duplicate UUID replaces the earlier value but keeps the first entry's position
                // in the map.
                map.put(uuid, tabItem);
            } catch (Throwable e) {
                //ignore it
            }
        }

        // Both the cursor and the database are closed before returning. The map is empty if the
        // table is empty or if no row joins.
        cursor.close();
        getDb().close();
        return map;
    }

    /**
     * Deletes every tab row with no condition, and webinfo rows are left untouched.
     */
    public void clear() {
        getDb().delete(WebInfoDbOpenHelper.TABLE_TABS_NAME, null, null);
    }

    /**
     * Mutable holder for one tab's data in the shape that put reads. Each field stays null or 0
     * until its setter runs.
     */
    public static class TabInfoItem {
        private String title;
        private String url;
        private Bundle state;
        private UUID referer;
        private Bitmap favicon;
        private int favicon_hash;
        private int color;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setState(Bundle state) {
            this.state = state;
        }

        public void setReferer(UUID referer) {
            this.referer = referer;
        }

        public void setFavicon(Bitmap favicon) {
            this.favicon = favicon;
        }

        public void setFaviconHash(int favicon_hash) {
            this.favicon_hash = favicon_hash;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        /**
         * Derived from the stored url through UrlUtils rather than kept as a field, so it follows
         * later setUrl calls.
         */
        public String getDomain() {
            return UrlUtils.getDomainFirstLetters(url);
        }

        public Bundle getState() {
            return state;
        }

        public UUID getReferer() {
            return referer;
        }

        public Bitmap getFavicon() {
            return favicon;
        }

        public int getFaviconHash() {
            return favicon_hash;
        }

        /**
         * Returns the value given to setColor, under a different name.
         */
        public int getDominantColor() {
            return color;
        }
    }
}
