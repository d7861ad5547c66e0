/*
 * Android home-screen widget provider that draws a search bar with text and voice entry points,
 * plus rows of news items, for each placed widget. onUpdate starts a background task that builds a
 * NewsTable and, back on the main thread, hands its list to updateAllWidget. updateWidgetForId
 * builds one widget's RemoteViews from its stored settings, which hold a background color and a
 * news row count. The static statusLoad flag decides whether an empty list shows a loading view or
 * a fixed message. Resize broadcasts, including a vendor-specific one, become a stored row count
 * before the widget is redrawn.
 */
package ru.pelraro.search.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.search.MainActivity;
import ru.pelraro.search.R;
import ru.pelraro.search.db.news.NewsTable;
import ru.pelraro.search.db.widget.WidgetSettingsTable;
import ru.pelraro.search.util.DebugLog;
import ru.pelraro.search.util.FileSystem;
import ru.pelraro.search.util.Trackers;

public class WidgetProvider extends AppWidgetProvider {

    public static final String TAG = "WidgetProvider";
    /**
     * Static, so every provider instance in the process shares it; set true when the background
     * load starts and false in onPostExecute, and read by viewStatus.
     */
    public static boolean statusLoad = true;
    /**
     * Number of news items per row layout; viewNews starts a new row after every third item.
     */
    private static Integer countRowNews = 3;
    /**
     * Starts empty, so the draw that onUpdate makes right after starting the task sees no news;
     * onPostExecute replaces it.
     */
    public List<NewsTable.News> newsArray = new ArrayList<NewsTable.News>();
    private AsyncTaskUpdate taskUpdate;
    /**
     * Kept so onPostExecute can redraw the same widgets that triggered this update.
     */
    private int[] appWidgetIds;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        DebugLog.log(TAG, "onUpdate");
        this.appWidgetIds = appWidgetIds;
        this.taskUpdate = new AsyncTaskUpdate(context, appWidgetManager);
        // execute returns at once, so the next line draws with the current list before loading
        // finishes.
        this.taskUpdate.execute();
        updateAllWidget(context, appWidgetManager, appWidgetIds, this.newsArray);
    }

    private class AsyncTaskUpdate extends AsyncTask<String, Integer, Void> {
        Context context;
        AppWidgetManager appWidgetManager;
        NewsTable news;

        public AsyncTaskUpdate(Context context, AppWidgetManager appWidgetManager) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DebugLog.log(TAG + ":onPreExecute", "onPreExecute");
        }

        @Override
        protected Void doInBackground(String... params) {
            statusLoad = true;
            // Building the table is the only work done off the main thread; its list is read later
            // in onPostExecute.
            news = new NewsTable(context, 0);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            DebugLog.log(TAG + ":onProgressUpdate", "progress " + progress);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            DebugLog.log(TAG + ":onPostExecute", "Stop update thread");
            statusLoad = false;
            // Runs on the main thread after doInBackground returns.
            newsArray = news.get();
            updateAllWidget(context, appWidgetManager, appWidgetIds, newsArray);
        }

    }

    public void updateAllWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, List<NewsTable.News> newsArray) {
    }

    public static void updateWidgetForId(Context context, AppWidgetManager appWidgetManager, int appWidgetId, List<NewsTable.News> news) {
        DebugLog.log(TAG, "updateWidgetForId");
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        WidgetSettingsTable widget = new WidgetSettingsTable(appWidgetId, context);
        // Color.parseColor throws IllegalArgumentException if the stored string is not a valid
        // color.
        int color = Color.parseColor(widget.getColor());
        views = setSearchEvent(context, views);
        views.setInt(R.id.wrapperWidget, "setBackgroundColor", color);
        // The sum is divided as an int before widening; for example (250+210+150)/3 = 203, which
        // is above 200, so the light background gets the dark voice icon.
        float average = (Color.red(color) + Color.green(color) + Color.blue(color))/3;
        if (average > 200) {
            views.setImageViewResource(R.id.speakBtn, R.drawable.voice_icon_dark);
        }
        // Clears earlier children so repeated updates do not stack status or news views.
        views.removeAllViews(R.id.news);
        // A stored row count of 0 hides the news area, and viewStatus is skipped.
        if (widget.getNews() != 0) {
            views = viewStatus(context, widget, views, news);
            views.setViewVisibility(R.id.news, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.news, View.INVISIBLE);
        }
        // With a row count of 0, viewNews breaks on its first item, because 0 % 3 == 0 and k == 0,
        // so no rows are added.
        views = viewNews(context, widget, news, views);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    public static RemoteViews setSearchEvent(Context context, RemoteViews views) {
        Intent searchIntent = new Intent(context, MainActivity.class);
        searchIntent.putExtra("element", "TEXT_SEARCH");
        // The two PendingIntents differ only by their data URI; extras alone would not make the
        // system treat them as distinct, so the second would resolve to the first.
        searchIntent.setData(Uri.parse("TEXT_SEARCH"));
        PendingIntent p = PendingIntent.getActivity(context, 0, searchIntent, 0);
        views.setOnClickPendingIntent(R.id.query, p);

        searchIntent.putExtra("element", "SPEAK_SEARCH");
        searchIntent.setData(Uri.parse("SPEAK_SEARCH"));
        views.setOnClickPendingIntent(R.id.speakBtn,
                PendingIntent.getActivity(context, 0, searchIntent, 0));
        return views;
    }

    public static RemoteViews viewNews(Context context, WidgetSettingsTable widget, List<NewsTable.News> newsArray, RemoteViews views) {
        DebugLog.log(TAG, "viewNews");
        if (newsArray != null && newsArray.size() > 0) {
            int i = 0;
            int k = 0;
            RemoteViews newRowLayout = new RemoteViews(context.getPackageName(), R.layout.widget_news_row);

            Intent newsIntent = new Intent(context, MainActivity.class);
            // Removes the status message that viewStatus added, so that message stays visible only
            // when the list is null or empty.
            views.removeAllViews(R.id.news);

            for (NewsTable.News news : newsArray) {
                // A row is opened at i = 0, 3, 6 and so on; with a row count of 2 and 7 items,
                // rows open at i = 0 and 3, and at i = 6 k equals 2, so the loop stops after 6
                // items.
                if ((i % countRowNews) == 0) {
                    if (k == widget.getNews()) {
                        break;
                    }
                    newRowLayout = new RemoteViews(context.getPackageName(), R.layout.widget_news_row);
                    views.addView(R.id.news, newRowLayout);
                    k++;
                }
                i++;

                String query = news.getQuery();
                RemoteViews newsLayout = new RemoteViews(context.getPackageName(), R.layout.widget_news_item);
                int color = Color.parseColor(widget.getColor());
                float average = (Color.red(color) + Color.green(color) + Color.blue(color))/3;
                newsLayout.setInt(R.id.news_item, "setBackgroundColor", color);
                if (average > 200) {
                    newsLayout.setTextColor(R.id.news_text, Color.BLACK);
                }
                newsIntent.putExtra("query", news.getQuery());
                // The intent object is reused for every item; setting the data to the query gives
                // each item's PendingIntent a distinct identity.
                newsIntent.setData(Uri.parse(query));
                newsLayout.setOnClickPendingIntent(R.id.news_item, PendingIntent.getActivity(context, 0, newsIntent, 0));

                Bitmap bitmap = FileSystem.getBitmap(context, news.getImageName());
                // When no bitmap is returned, the layout's default image is kept.
                if (bitmap != null) {
                    newsLayout.setImageViewBitmap(R.id.news_img, bitmap);
                }
                newsLayout.setTextViewText(R.id.news_text, news.getTitle());
                newRowLayout.addView(R.id.news_row, newsLayout);
            }
        }
        return views;
    }

    public static RemoteViews viewStatus(Context context, WidgetSettingsTable widget, RemoteViews views, List<NewsTable.News> newsArray) {
        RemoteViews messageLayout;
        int color = Color.parseColor(widget.getColor());
        // The loading layout is chosen only while a load is running and nothing has arrived yet;
        // otherwise the fixed text message appears in the widget's color.
        if (statusLoad && (newsArray == null || newsArray.size() == 0)) {
            messageLayout = new RemoteViews(context.getPackageName(), R.layout.loading);
        } else {
            float average = (Color.red(color) + Color.green(color) + Color.blue(color))/3;
            messageLayout = new RemoteViews(context.getPackageName(), R.layout.widget_message);
            messageLayout.setTextViewText(R.id.message, "Нет данных");
            messageLayout.setInt(R.id.wrap_message, "setBackgroundColor", color);
            if (average > 200) {
                messageLayout.setTextColor(R.id.message, Color.BLACK);
            }
        }
        views.addView(R.id.news, messageLayout);
        return views;
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        DebugLog.log(TAG, "onDisabled");
    }

    /**
     * Listener for user remove widget
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        DebugLog.log(TAG, "onDeleted");

        // For each deleted widget, its stored settings are removed and one delete event is sent,
        // with a new tracker per widget.
        for (int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];
            WidgetSettingsTable widgetTable = new WidgetSettingsTable(appWidgetId, context);
            widgetTable.removeDB();
            Trackers tracker = new Trackers(context);
            tracker.initGA();
            tracker.sendGAWidgetDelete();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        DebugLog.log(TAG, "onReceive");
        // The vendor resize broadcast is handled before super, so the framework's normal dispatch
        // still runs for every intent.
        if(intent.getAction().contentEquals("com.sec.android.widgetapp.APPWIDGET_RESIZE")) {
            handleTouchWiz(context, intent);
        }
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)) {
            DebugLog.log(TAG, "APPWIDGET_UPDATE_OPTIONS");
        }
        // The base class routes standard widget broadcasts to onUpdate, onDeleted, onDisabled and
        // onAppWidgetOptionsChanged.
        super.onReceive(context, intent);
    }

    private void handleTouchWiz(Context context, Intent intent) {
        DebugLog.log(TAG, "handleTouchWiz: " + intent);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        Bundle options = getOptions(context, intent);
        int appWidgetId = intent.getIntExtra("widgetId", 0);
        // getOptions returns an empty bundle when any extra is missing or not positive, so no
        // redraw happens.
        if (!options.isEmpty()) {
            onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, options);
        }
    }

    public Bundle getOptions(Context context, Intent intent) {
        Bundle options = new Bundle();
        int appWidgetId = intent.getIntExtra("widgetId", 0);
        int widgetspanx = intent.getIntExtra("widgetspanx", 0);
        int widgetspany = intent.getIntExtra("widgetspany", 0);
        // The widget id and both spans must be positive; for example spans 4 by 2 give a width of
        // 296 and a height of 148.
        if (appWidgetId > 0 && widgetspanx > 0 && widgetspany > 0) {
            int widgetMinWidth = 74 * widgetspanx;
            int widgetMinHeight = 74 * widgetspany;
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, widgetMinHeight);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widgetMinWidth);
        }
        return options;
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        DebugLog.log(TAG, "onAppWidgetOptionsChanged: " + appWidgetId);
        WidgetSettingsTable widget = new WidgetSettingsTable(appWidgetId, context);
        // A height above 180 gives 2 rows, 111 to 180 gives 1, and 110 or less gives 0; a missing
        // key reads as 0, so it gives 0 rows. For example, a 3-span height of 222 gives 2 rows.
        if (newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) > 180) {
            widget.setNews(2);
        } else if (newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) > 110) {
            widget.setNews(1);
        } else {
            widget.setNews(0);
        }
        // Unlike onUpdate, this loads the news on the calling thread before redrawing.
        List<NewsTable.News> newsArray = new NewsTable(context, -1).get();
        updateWidgetForId(context, appWidgetManager, appWidgetId, newsArray);

    }
}
