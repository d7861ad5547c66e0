/*
 * Robolectric tests of the history screen. Each test writes visits straight into HistoryTable,
 * builds HistoryActivity over them and then drives it with clicks, taps, swipes and popup menus.
 * The checks cover the rows and date headers shown, the footer that loads the next page, the
 * number of rows stored, and the result handed back when a row is chosen. Static helpers drive
 * gestures and menus, and private helpers read visible texts back by view id and rebuild the
 * expected header text. After each gesture the main looper is idled, so posted UI work finishes
 * before anything is asserted.
 */
package ru.pelraro.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import ru.pelraro.search.db.webinfo.HistoryTable;
import ru.pelraro.search.history.HistoryActivity;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    @Rule
    public final AppProcess process = new AppProcess();

    /**
     * Each test sets this, directly or through openWith101Visits, before calling list(), shown(),
     * date() or stored(), since all of them read it.
     */
    private HistoryActivity activity;

    /**
     * Advances the paused main looper's clock by two seconds and runs every message that falls due
     * in that span, so posted work and short animations end before the next check.
     */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Clicks an item of the v7 popup menu shown last, as a finger does: Robolectric has no shadow
     * for the v7 PopupMenu, but its window is the newest one added, and a click on its list runs
     * the menu's own item click and then the app's OnMenuItemClickListener.
     */
    static void clickPopupItem(Activity activity, int id) {
        // The shadow keeps the views added as windows in the order they were added, so the last
        // one is the popup that was just shown.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ListView list = find(windows.get(windows.size() - 1), ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            if (((MenuItem) list.getItemAtPosition(i)).getItemId() == id) {
                // Rows are matched by item id, not position. getChildAt(i) equals position i only
                // while the list is unscrolled, as it is in a short popup.
                list.performItemClick(list.getChildAt(i), i, i);
                settle();
                return;
            }
        }
        // Fails the test when no row carries the id, rather than returning quietly.
        throw new AssertionError("no menu item " + id);
    }

    /**
     * Depth-first search. It returns the view itself if it is of the type, otherwise the first
     * match in child order, or null when there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Stores one visit through HistoryTable with the given url, title and timestamp, then closes
     * the table.
     */
    private void visit(String url, String title, long time) {
        HistoryTable table = new HistoryTable(RuntimeEnvironment.getApplication());
        table.put(new HistoryTable.HistoryItem(title, null, 0, url, time));
        table.close();
    }

    private StickyListHeadersListView list() {
        return (StickyListHeadersListView) activity.findViewById(R.id.listView);
    }

    /**
     * Texts of the visible TextViews that carry the given id inside the sticky list, in view-tree
     * order.
     */
    private List<String> shown(int id) {
        List<String> texts = new ArrayList<String>();
        collect(list(), id, texts);
        return texts;
    }

    private static void collect(View view, int id, List<String> texts) {
        // Hidden subtrees are skipped, so views that exist but are not visible never reach the
        // result; only what a user sees is compared.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == id) {
            // Any view with this id is cast to TextView, and a view of another type throws
            // ClassCastException.
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, texts);
            }
        }
    }

    /**
     * Builds the header text expected for a day: the day of month, the name from R.array.months
     * indexed by Calendar.MONTH (0-based), then the year. For day 5 in month index 2 this gives "5
     * " + months[2] + " " + year, and for today it is prefixed with the today string and ", ".
     */
    private String date(long time, boolean today) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        String text = day.get(Calendar.DAY_OF_MONTH) + " "
                + activity.getResources().getStringArray(R.array.months)[day.get(Calendar.MONTH)] + " " + day.get(Calendar.YEAR);
        return today ? activity.getString(R.string.today) + ", " + text : text;
    }

    /**
     * Counts rows in the database rather than on screen, so a test can check that a removal or a
     * clear reached storage.
     */
    private int stored() {
        HistoryTable table = new HistoryTable(activity);
        int count = table.getCount();
        table.close();
        return count;
    }

    /** A finger drags the row sideways across most of its width. */
    static void swipe(ListView list, View row) {
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        // Starts five pixels in from the row's left edge, at its vertical middle.
        float x = at[0] + 5, y = at[1] + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves, 20 ms apart, each add a fifth of the row width. For a 500 px row at x 0 the
        // finger passes 105, 205, 305 and 405.
        for (int step = 1; step <= 4; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, MotionEvent.ACTION_MOVE, x + step * row.getWidth() / 5f, y, 0));
        }
        // The up event lands at the last move's point, 100 ms after the down event.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x + 4 * row.getWidth() / 5f, y, 0));
        settle();
    }

    @Test
    public void visitsShowNewestFirstUnderDateHeadersAHundredAPageAndDeleteAndTapWork() throws Exception {
        long now = System.currentTimeMillis();
        // Three days earlier, so this visit gets a date header of its own without the today
        // prefix.
        long old = now - 3 * 24 * 3600 * 1000L;
        visit("http://old.example/", "Old", old);
        // Page 0 is oldest and Page 99 newest among these. With Old that makes 101 rows, one more
        // than a page.
        for (int i = 0; i < 100; i++) {
            visit("http://p" + i + ".example/", "Page " + i, now - 200 + i);
        }
        // A second visit today moves the day's row up instead of adding one.
        visit("http://p0.example/", "Page 0", now);
        activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        settle();

        // The first page holds 100 of the 101 rows. Old is left for the next page, hence the
        // single footer.
        assertEquals(100, list().getAdapter().getCount());
        assertEquals("Page 0", shown(R.id.title).get(0));
        assertEquals("Page 99", shown(R.id.title).get(1));
        assertEquals(date(now, true), shown(R.id.date).get(0));
        assertEquals(1, list().getFooterViewsCount());

        // A row deleted before the next page loads shifts no row out of reach.
        list().getWrappedList().getChildAt(0).findViewById(R.id.delete_button).performClick();
        settle();
        assertEquals("Page 99", shown(R.id.title).get(0));
        activity.findViewById(R.id.loadmore_button).performClick();
        AppProcess.drain();
        // No rows remain after Old, so the footer is gone, and the 99 rows left from the first
        // page plus Old make 100.
        assertEquals(0, list().getFooterViewsCount());
        assertEquals(100, list().getAdapter().getCount());
        // Scrolls to the last position so that Old's row and its header are laid out and visible.
        list().setSelection(99);
        settle();
        List<String> titles = shown(R.id.title);
        assertEquals("Old", titles.get(titles.size() - 1));
        assertTrue(shown(R.id.date).contains(date(old, false)));

        // Position 99 is Old. Choosing it sets RESULT_OK with its URL in the URL extra and
        // finishes the screen.
        list().getWrappedList().performItemClick(null, 99, 99);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("http://old.example/", shadowOf(activity).getResultIntent().getStringExtra(HistoryActivity.URL));
        assertTrue(activity.isFinishing());
    }

    /** Opens the history after visits to Page 0, then Page 1, ... Page 100: a page and one row. */
    private void openWith101Visits() {
        long now = System.currentTimeMillis();
        for (int i = 0; i < 101; i++) {
            visit("http://p" + i + ".example/", "Page " + i, now - 200 + i);
        }
        activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        settle();
    }

    /** A finger taps the row near its left edge. */
    private void tap(View row) {
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        long time = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + row.getHeight() / 2f, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, at[0] + 5, at[1] + row.getHeight() / 2f, 0));
        settle();
    }

    @Test
    public void whileAPageLoadsTheFooterTappedOrSwipedChangesNothingAndARowStillOpens() throws Exception {
        // Page 100 is newest, and the first page shows Page 100 down to Page 1, with Page 0 on the
        // next page.
        openWith101Visits();
        ListView rows = list().getWrappedList();
        // The background tasks wait behind busy, so the page stays loading until it is released.
        CountDownLatch busy = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this task parked on busy holds
        // back every AsyncTask queued after it, including the page load.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        try {
            activity.findViewById(R.id.loadmore_button).performClick();
            // Position 100 is the footer, below the 100 rows.
            rows.setSelection(100);
            settle();
            // The footer shows the progress bar; it is tapped, then swiped.
            tap(rows.getChildAt(rows.getChildCount() - 1));
            swipe(rows, rows.getChildAt(rows.getChildCount() - 1));
            // Neither gesture on the footer finished the activity or changed the row count.
            assertFalse(activity.isFinishing());
            assertEquals(100, list().getAdapter().getCount());
        } finally {
            // Released in finally, so a failed assertion does not leave the shared serial executor
            // blocked.
            busy.countDown();
        }

        // The page has been read, but not yet shown, when a row is tapped.
        AppProcess.awaitTasks();
        // The child before the footer is the last row shown, Page 1. Page 0 is added only after
        // the tap's settle, which is when the count reaches 101.
        tap(rows.getChildAt(rows.getChildCount() - 2));
        assertEquals("http://p1.example/", shadowOf(activity).getResultIntent().getStringExtra(HistoryActivity.URL));
        assertEquals(101, list().getAdapter().getCount());
    }

    @Test
    public void swipeRemovesARowAndClearEmptiesEveryPageAfterConfirming() throws Exception {
        openWith101Visits();

        // Child 1 is Page 99. Once it is swiped away, Page 98 moves up under Page 100.
        swipe(list().getWrappedList(), list().getWrappedList().getChildAt(1));
        assertEquals("[Page 100, Page 98]", shown(R.id.title).subList(0, 2).toString());
        AppProcess.drain();
        // 101 rows minus the swiped one.
        assertEquals(100, stored());

        // Clear also empties the pages not loaded yet: the list goes, leaving the empty text.
        activity.findViewById(R.id.settings).performClick();
        settle();
        clickPopupItem(activity, R.id.clear);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(View.GONE, list().getVisibility());
        // Zero also covers Page 0, which sat on the page that was never loaded.
        assertEquals(0, stored());
    }
}
