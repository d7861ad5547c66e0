/*
 * Checks when the news feed is fetched again and how the home screen lays out news. The AppProcess
 * rule wraps every test. The first test calls NewsTable directly and controls it only through the
 * stored last-update time. The other two launch MainActivity through Start, wait until the loading
 * view has left the layout, and then count the children of the home list.
 */
package ru.pelraro.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.search.db.MailRuBrowserSharedPreferences;
import ru.pelraro.search.db.news.NewsTable;
import ru.pelraro.search.start.Start;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    @Rule
    public final AppProcess process = new AppProcess();

    @Test
    public void feedIsFetchedAgainOnlyAfterTwoHours() {
        Context context = RuntimeEnvironment.getApplication();
        // One hour in milliseconds, 3600 * 1000 = 3,600,000; the long literal keeps later products
        // such as 3 * hour in long arithmetic.
        long hour = 3600 * 1000L;
        MailRuBrowserSharedPreferences.getInstance().putDateUpdateDb(System.currentTimeMillis() - hour);
        // An update stored one hour ago is still within two hours, so get fetches nothing and
        // returns an empty list.
        assertTrue(new NewsTable(context, 0).get().isEmpty());

        MailRuBrowserSharedPreferences.getInstance().putDateUpdateDb(System.currentTimeMillis() - 3 * hour);
        // Three hours ago is past the two-hour limit, so the feed is fetched and its six items
        // come back.
        assertEquals(6, new NewsTable(context, 0).get().size());
        // The fetch must also move the stored update time up to about now, which is later than one
        // hour ago.
        assertTrue(MailRuBrowserSharedPreferences.getInstance().getDateUpdateDb() > System.currentTimeMillis() - hour);
    }

    @Test
    public void turningTheScreenWhileNewsLoadShowsEachNewsOnce() throws Exception {
        final MainActivity activity = Start.launch(new Intent(Intent.ACTION_MAIN)).get();
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        // Two configuration changes in a row while the news are still loading; the count below
        // fails if each pass adds its own rows.
        activity.onConfigurationChanged(turned);
        activity.onConfigurationChanged(turned);
        // Runs the work queued by the restarts before polling for the end of loading.
        AppProcess.drain();
        Start.runUntil(() -> activity.findViewById(R.id.loading) == null);

        // Two rows of bookmarks, then one row for each of the six news.
        assertEquals(2 + 6, ((LinearLayout) activity.findViewById(R.id.home)).getChildCount());
    }

    @Test
    public void homeScreenSaysNoDataWhenTheFeedGaveNothing() throws Exception {
        // Updated a moment ago, yet nothing stored: as after an empty or failed feed.
        MailRuBrowserSharedPreferences.getInstance().putDateUpdateDb(System.currentTimeMillis());
        final MainActivity activity = Start.launch(new Intent(Intent.ACTION_MAIN)).get();
        Start.runUntil(() -> activity.findViewById(R.id.loading) == null);

        LinearLayout home = (LinearLayout) activity.findViewById(R.id.home);
        // Two bookmark rows plus a single message row at index 2, which must carry the not_data
        // text.
        assertEquals(3, home.getChildCount());
        assertEquals(activity.getString(R.string.not_data), ((TextView) home.getChildAt(2).findViewById(R.id.message)).getText().toString());
    }
}
