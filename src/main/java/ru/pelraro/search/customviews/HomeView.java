/*
 * Builds the home screen inside a scroll view: four bookmark tiles, two per row, then news tiles
 * loaded off the UI thread. newsReload clears the container, redraws the bookmarks and starts an
 * AsyncTask. The task shows a loading view and builds the news table in the background. Then, on
 * the UI thread, it reads the items, removes the loading view and adds the tiles or a no-data
 * message. Each tile carries its URL or query as a view tag, which its click handler passes to
 * MainActivity.
 */
package ru.pelraro.search.customviews;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.search.MainActivity;
import ru.pelraro.search.R;
import ru.pelraro.search.db.news.NewsTable;
import ru.pelraro.search.util.DebugLog;
import ru.pelraro.search.util.FileSystem;
import ru.pelraro.search.util.ThisApplication;

public class HomeView {
    public static final String TAG = "HomeView";

    private LinearLayout homeView;
    private MainActivity self; private Context context; private ScrollView homeScroll;
    private AsyncTaskUpdate taskUpdate;
    public List<NewsTable.News> newsArray = new ArrayList<NewsTable.News>();
    public Map<Integer, String[]> bookmarksMap = new HashMap<Integer, String[]>();
    /**
     * These are read from the application context when the class loads, so ThisApplication.context
     * must already be set before HomeView is first used.
     */
    public final static String ODNOKLASSNIKI = ThisApplication.context.getResources().getString(R.string.odnoklassniki),
            MAIL_RU = ThisApplication.context.getResources().getString(R.string.mail_ru),
            MOI_MIR = ThisApplication.context.getResources().getString(R.string.moi_mir),
            VKONTAKTE = ThisApplication.context.getResources().getString(R.string.vkontakte);
    /**
     * Set to true when background work starts and to false once its results are shown.
     */
    public boolean statusLoad = true;

    private View loading = null, boxMessage = null;

    private int orientation = Configuration.ORIENTATION_PORTRAIT;

    public HomeView(ScrollView scrollView, MainActivity activity) {
        homeView = (LinearLayout) scrollView.findViewById(R.id.home);
        homeScroll = scrollView;
        self = activity;
        context = activity;

        newsReload();
    }

    public void newsReload() {
        // Everything, including loading and message views, is rebuilt on each reload; a load still
        // running is cancelled so that only the new one adds its tiles.
        if (taskUpdate != null) taskUpdate.cancel(false);
        homeView.removeAllViews();
        bookmarksView();
        taskUpdate = new AsyncTaskUpdate(context);
        taskUpdate.execute();
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        newsReload();
    }

    /**
     * Each entry holds a title, URL, drawable resource name and background color. The map is
     * refilled on each reload, but put replaces the same four keys, so it never grows.
     */
    private void bookmarksView() {
        bookmarksMap.put(0, new String[]{ODNOKLASSNIKI, "http://www.odnoklassniki.ru/", "odnoklassniki", "#F39D62"});
        bookmarksMap.put(1, new String[]{MAIL_RU, "https://pelraro.ru/?mainfromapp", "mail", "#54B2F1"});
        bookmarksMap.put(2, new String[]{MOI_MIR, "http://my.pelraro.ru/", "moimir", "#54B2F1"});
        bookmarksMap.put(3, new String[]{VKONTAKTE, "http://vk.com/", "vk", "#859DBF"});

        // row starts at 1. An odd count opens a new row layout and uses its wrap_bookmarks1 slot,
        // and the next even count fills wrap_bookmarks2 of that same row. So entries one and two
        // share the first row, and three and four share the second.
        int row = 1, color, wrap; View view = null; ImageView img; TextView text;

        for (Map.Entry<Integer, String[]> entry : bookmarksMap.entrySet()) {
            color = Color.parseColor(entry.getValue()[3]);

            if (row%2 != 0) {
                view = LayoutInflater.from(context).inflate(R.layout.home_bookmarks_row, null, false);
                homeView.addView(view);
                wrap = 1;
            } else {
                wrap = 2;
            }

            // Slot ids are resolved by name at run time, so the row layout must define both names.
            View wrapView = view.findViewById(context.getResources().getIdentifier("wrap_bookmarks"+wrap, "id", context.getPackageName()));
            wrapView.setBackgroundColor(color);
            wrapView.setTag(entry.getValue());
            wrapView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String[] data = (String[]) v.getTag();
                    self.openBookmark(data[1]);
                }
            });

            img = (ImageView) wrapView.findViewById(R.id.bookmarks_img);
            text = (TextView) wrapView.findViewById(R.id.bookmarks_text);

            // The icon is also found by name, using the drawable name stored in the entry.
            img.setImageResource(context.getResources().getIdentifier(entry.getValue()[2], "drawable", context.getPackageName()));
            text.setText(entry.getValue()[0]);

            row++;
        }
    }

    private void newsView(List<NewsTable.News> newsList) {
        if (newsList == null || newsList.size() <= 0) {
            showMessage(ThisApplication.context.getResources().getString(R.string.not_data));
        } else {
            hideMessage();
            int row = 0, layout, columnCount, item;
            // Landscape, as the resources or the stored orientation report it, packs two news items
            // per row, and portrait packs one. With two columns and three items, the second row
            // fills only news_item1.
            if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    || orientation == Configuration.ORIENTATION_LANDSCAPE) {
                columnCount = 2; layout = R.layout.home_news_row_l;
            } else {
                columnCount = 1; layout = R.layout.home_news_row_p;
            }
            View view = null; ImageView img; TextView text;

            for (NewsTable.News news : newsList) {

                // row starts at 0 here. With one column every item opens its own row. With two
                // columns, even indexes open a row and fill news_item1, and odd indexes fill
                // news_item2 of that row.
                if (row%columnCount == 0) {
                    view = LayoutInflater.from(context).inflate(layout, null, false);
                    homeView.addView(view);
                    item = 1;
                } else item = 2;

                View wrapView = view.findViewById(context.getResources().getIdentifier("news_item"+item, "id", context.getPackageName()));
                wrapView.setTag(news.getQuery());
                wrapView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        self.openHome(String.valueOf(v.getTag()));
                    }
                });

                img = (ImageView) wrapView.findViewById(R.id.news_img);
                text = (TextView) wrapView.findViewById(R.id.news_text);

                // The bitmap comes from FileSystem by the item's image name, and this call runs on
                // the UI thread.
                img.setImageBitmap(FileSystem.getBitmap(context, news.getImageName()));
                text.setText(news.getTitle());

                row++;
            }
        }
    }

    /**
     * Each call inflates and adds a new loading view. The field keeps only the latest one, which
     * is the one hideLoading removes.
     */
    public void showLoading() {
        View v = LayoutInflater.from(context).inflate(R.layout.loading, null, false);
        loading = v.findViewById(R.id.loading);
        homeView.addView(loading);
    }

    public void hideLoading() {
        if (loading != null) homeView.removeView(loading);
    }

    /**
     * As with loading, only the most recent message view is remembered for hideMessage to remove.
     */
    public void showMessage(String message) {
        LayoutInflater inflater = LayoutInflater.from(context);
        boxMessage = inflater.inflate(R.layout.widget_message, null, false);

        TextView tv = (TextView) boxMessage.findViewById(R.id.message);
        tv.setText(message);
        tv.setTextColor(context.getResources().getColor(R.color.text_black));

        homeView.addView(boxMessage);
    }

    public void hideMessage() {
        if (boxMessage != null) homeView.removeView(boxMessage);
    }

    /**
     * One task runs per reload. onPreExecute and onPostExecute run on the UI thread, and
     * doInBackground runs on a worker thread.
     */
    private class AsyncTaskUpdate extends AsyncTask<String, Integer, Void> {
        NewsTable news;

        Context context;
        public AsyncTaskUpdate(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DebugLog.log("HomeView:onPreExecute", "onPreExecute");

            showLoading();
        }

        @Override
        protected Void doInBackground(String... params) {
            statusLoad = true;

            // Only the table is built here. Its items are read later, on the UI thread, with get.
            news = new NewsTable(context, 0);

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            DebugLog.log(TAG+":onProgressUpdate", "progress "+values);
        }

        @Override
        protected void onPostExecute(Void nothing) {
            super.onPostExecute(nothing);
            DebugLog.log(TAG+":onPostExecute", "Stop Update potok");
            statusLoad = false;

            // Replaces the public list. A null or empty result makes newsView show the not_data
            // message.
            newsArray = news.get();

            hideLoading();
            newsView(newsArray);
        }
    }

    public boolean isVisible() {
        if (homeScroll.getVisibility() == View.VISIBLE)
            return true;
        else
            return false;
    }

    public void hide() {
        // INVISIBLE keeps the scroll view's space in layout, and isVisible then reports false.
        homeScroll.setVisibility(View.INVISIBLE);
    }

    public void show() {
        // Scrolls back to the top each time the view is shown.
        homeScroll.scrollTo(0, 0);
        homeScroll.setVisibility(View.VISIBLE);
    }
}
