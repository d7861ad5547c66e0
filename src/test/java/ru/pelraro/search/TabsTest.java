/*
 * Checks tab handling in MainActivity: new windows, the tab drawer, closing and restoring. setUp
 * marks the help as shown and launches the activity through Start, keeping the controller for new
 * intents and teardown. The helpers read state straight from the activity's tabs field: the
 * current WebView, the drawer ListView, the tab-count badge and the URLs in mTabsItems order. open
 * delivers a VIEW intent to the running activity, and openWindow asks the page's chrome client for
 * a new window.
 */
package ru.pelraro.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.pelraro.search.db.MailRuBrowserSharedPreferences;
import ru.pelraro.search.start.Start;
import ru.pelraro.search.tabs.TabInfo;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    @Rule
    public final AppProcess process = new AppProcess();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Marks the help as already shown before launch.
        MailRuBrowserSharedPreferences.getInstance().putShownHelp(true);
        controller = Start.launch(new Intent(Intent.ACTION_MAIN));
        activity = controller.get();
    }

    private WebView web() {
        return activity.tabs.getCurrentTab().fragment.mWebView;
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.right_drawer);
    }

    private String badge() {
        return ((TextView) activity.findViewById(R.id.tabsQuanity)).getText().toString();
    }

    private void open(String url) throws Exception {
        // newIntent delivers the VIEW intent to the running activity, which opens it in a tab.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        Start.runUntil(() -> true);
    }

    private List<String> urls() {
        List<String> urls = new ArrayList<String>();
        // The order of mTabsItems is the drawer order; the drawer test shows the newest tab first.
        for (UUID uuid : activity.tabs.mTabsItems) {
            urls.add(activity.tabs.get(uuid).getUrl());
        }
        return urls;
    }

    /** The page asks for a new window, as a link with target=_blank does. */
    private WebView openWindow(WebView from) {
        // The transport is handed to onCreateWindow inside the message; the new WebView is read
        // back from it afterwards.
        WebView.WebViewTransport transport = from.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = transport;
        // Arguments: not a dialog, started by a user gesture.
        shadowOf(from).getWebChromeClient().onCreateWindow(from, false, true, message);
        return transport.getWebView();
    }

    @Test
    public void linkInNewWindowOpensSelectedChildTabWhoseBackReturnsToParent() throws Exception {
        WebView parent = web();
        UUID parentId = activity.tabs.getCurrentTabUUID();

        WebView child = openWindow(parent);
        HistoryActivityTest.settle();
        assertNotNull(child);
        assertSame(child, web());
        assertEquals(2, activity.tabs.getCount());
        assertEquals("2", badge());
        // The child records its parent's UUID as referer, and back returns to that parent.
        assertEquals(parentId, activity.tabs.getCurrentTab().getReferer());

        // Back in the child closes it and shows the parent again, dropping the count to 1.
        activity.onBackPressed();
        HistoryActivityTest.settle();
        assertSame(parent, web());
        assertEquals(1, activity.tabs.getCount());
        assertEquals("1", badge());
    }

    @Test
    public void drawerSwitchesTabsAndClosingShowsThePreviousTabOrAFreshOne() throws Exception {
        open("http://b.example/");
        open("http://c.example/");
        activity.tabs.openDrawer();
        HistoryActivityTest.settle();
        // Newest first: c, then b, then the blank tab present at launch.
        assertEquals("[http://c.example/, http://b.example/, " + ru.pelraro.search.util.UrlUtils.BLANK_HTML + "]", urls().toString());

        // Position 2 is the blank tab, which shows the home scroll view.
        list().performItemClick(list().getChildAt(2), 2, 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.homeScroll).getVisibility());
        list().performItemClick(list().getChildAt(1), 1, 1);
        assertEquals("http://b.example/", web().getUrl());
        // The address bar shows the URL without its scheme.
        assertEquals("b.example/", ((EditText) activity.findViewById(R.id.addressBar)).getText().toString());

        // Closing b by its button shows the tab shown before it, the home tab.
        activity.tabs.openDrawer();
        HistoryActivityTest.settle();
        // Closes b at position 1 with its close button.
        list().getChildAt(1).findViewById(R.id.closeTabButtonContainer).performClick();
        HistoryActivityTest.settle();
        assertEquals(2, activity.tabs.getCount());
        assertEquals(ru.pelraro.search.util.UrlUtils.BLANK_HTML, web().getUrl());

        // Swiping the home tab away shows c.
        activity.tabs.openDrawer();
        HistoryActivityTest.settle();
        // After b was closed, position 1 holds the blank home tab.
        HistoryActivityTest.swipe(list(), list().getChildAt(1));
        assertEquals("[http://c.example/]", urls().toString());
        assertEquals("http://c.example/", web().getUrl());

        // Closing the last tab opens a fresh one.
        UUID last = activity.tabs.getCurrentTabUUID();
        activity.tabs.openDrawer();
        HistoryActivityTest.settle();
        list().getChildAt(0).findViewById(R.id.closeTabButtonContainer).performClick();
        HistoryActivityTest.settle();
        assertEquals(1, activity.tabs.getCount());
        assertNotEquals(last, activity.tabs.getCurrentTabUUID());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.homeScroll).getVisibility());
    }

    @Test
    public void tabsAreRestoredWithTheirOrderTitlesAndCurrentTab() throws Exception {
        open("http://one.example/");
        open("http://two.example/");
        for (UUID uuid : activity.tabs.mTabsItems) {
            WebView view = activity.tabs.get(uuid).fragment.mWebView;
            // Each tab gets a title through its chrome client, so the restore below must also
            // carry the titles.
            shadowOf(view).getWebChromeClient().onReceivedTitle(view, "Title of " + view.getUrl());
        }
        activity.tabs.openDrawer();
        HistoryActivityTest.settle();
        // Makes one.example, at position 1, the current tab before shutdown.
        list().performItemClick(list().getChildAt(1), 1, 1);
        List<String> urls = urls();
        // Full teardown, so the tabs are saved before the new activity is built.
        controller.pause().stop().destroy();

        // Started again, before any page reloads: what the tabs show comes from what was saved.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertEquals(urls, urls());
        TabInfo current = activity.tabs.getCurrentTab();
        assertEquals("http://one.example/", current.getUrl());
        assertEquals("Title of http://one.example/", current.getTitle());
        assertEquals("http://one.example/", web().getUrl());
    }
}
