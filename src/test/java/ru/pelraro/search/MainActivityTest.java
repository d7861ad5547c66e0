/*
 * Robolectric tests of the browser's main screen. setUp launches it through Start.launch with an
 * ACTION_MAIN intent, and each test then acts as a user, the system or the WebView would. The
 * tests type in the address bar, tap home tiles, menu rows and suggestions, deliver intents
 * through the controller, and call the clients, download listener and script interfaces registered
 * on the current tab's WebView. Checks read back the current tab's URL, the bar text, view
 * visibility, stored history and favourites, started activities and services, and log output.
 * Start.runUntil is called after each action whose effect a later assertion reads.
 */
package ru.pelraro.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import ru.pelraro.search.db.MailRuBrowserSharedPreferences;
import ru.pelraro.search.db.webinfo.FavoritedTable;
import ru.pelraro.search.db.webinfo.HistoryTable;
import ru.pelraro.search.favorited.FavoritedActivity;
import ru.pelraro.search.history.HistoryActivity;
import ru.pelraro.search.start.Start;
import ru.pelraro.search.util.UrlUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final AppProcess process = new AppProcess();

    /**
     * Kept so tests can drive the lifecycle (pause, resume, destroy) and deliver new intents to
     * the running activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        controller = Start.launch(new Intent(Intent.ACTION_MAIN));
        activity = controller.get();
    }

    private WebView web() {
        // Reads the current tab on each call, so after a tab is opened or removed it returns the
        // WebView of whichever tab is now current.
        return activity.tabs.getCurrentTab().fragment.mWebView;
    }

    private EditText bar() {
        return (EditText) activity.findViewById(R.id.addressBar);
    }

    /**
     * Gives the bar focus, sets the text, then fires IME_ACTION_SEARCH, in the order a keyboard
     * would. Start.runUntil is then called with a condition that is already true.
     */
    private void type(String text) throws Exception {
        bar().requestFocus();
        bar().setText(text);
        bar().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Start.runUntil(() -> true);
    }

    /** The left menu's row for a pref, clicked as a user would. */
    private void clickMenu(String pref) {
        ListView list = (ListView) activity.findViewById(R.id.left_drawer);
        // Starts at 1 because position 0 is the row of buttons that menuBar() reads. Rows are
        // matched by their pref key, so changing the menu order does not break the tests.
        for (int i = 1; i < list.getCount(); i++) {
            if (pref.equals(((ru.pelraro.search.leftmenu.Menu.Item) list.getItemAtPosition(i)).getPref())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(pref);
    }

    private View menuBar() {
        ListView list = (ListView) activity.findViewById(R.id.left_drawer);
        // Builds a fresh view for position 0 on each call, so button state and icons are read as
        // they stand at that moment.
        return list.getAdapter().getView(0, null, list);
    }

    @Test
    public void startShowsHomeWithBookmarksAndNewsAndHelpOnlyUntilDismissed() throws Exception {
        // Waits until the loading view has left the view tree before the home content is checked.
        Start.runUntil(() -> activity.findViewById(R.id.loading) == null);

        assertEquals(1, activity.tabs.getCount());
        assertEquals("1", ((TextView) activity.findViewById(R.id.tabsQuanity)).getText().toString());
        assertEquals(UrlUtils.BLANK_HTML, web().getUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.homeScroll).getVisibility());

        // Two rows of bookmark tiles, then a row for each item of the news feed stand-in.
        LinearLayout home = (LinearLayout) activity.findViewById(R.id.home);
        // The expected count and texts come from stubs/servers/news.json, so they follow whatever
        // that file holds.
        JSONArray feed = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/servers/news.json")), "UTF-8"));
        // Two bookmark rows plus one row per feed item; a feed of 5 items gives 7 children.
        assertEquals(2 + feed.length(), home.getChildCount());
        View mailTile = home.getChildAt(0).findViewById(R.id.wrap_bookmarks2);
        assertEquals(activity.getString(R.string.mail_ru), ((TextView) mailTile.findViewById(R.id.bookmarks_text)).getText().toString());
        View news = home.getChildAt(2);
        assertEquals(feed.getJSONObject(0).getString("text"), ((TextView) news.findViewById(R.id.news_text)).getText().toString());
        assertNotNull(((ImageView) news.findViewById(R.id.news_img)).getDrawable());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.help).getVisibility());
        // The first back press hides the help overlay instead of leaving the screen.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.help).getVisibility());
        assertFalse(activity.isFinishing());

        // The first instance is destroyed and a new one launched. Help staying hidden shows the
        // dismissal outlived that instance.
        controller.pause().stop().destroy();
        MainActivity again = Start.launch(new Intent(Intent.ACTION_MAIN)).get();
        assertEquals(View.GONE, again.findViewById(R.id.help).getVisibility());
    }

    @Test
    public void typedAddressOpensInCurrentTabWithSchemeAddedAndBarShowsDomain() throws Exception {
        type("example.com/path");

        assertEquals("http://example.com/path", web().getUrl());
        assertEquals("example.com/path", bar().getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.homeScroll).getVisibility());
        assertEquals("http://example.com/path", activity.tabs.getCurrentTab().getUrl());
    }

    @Test
    public void enterKeyInTheBarOpensTheTypedAddressOnce() throws Exception {
        bar().requestFocus();
        bar().setText("https://www.wikipedia.example/wiki/Main_Page");
        // Both key events are sent. A single history row shows the address was opened once, not
        // once per event.
        bar().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        bar().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Start.runUntil(() -> true);

        assertEquals("https://www.wikipedia.example/wiki/Main_Page", web().getUrl());
        HistoryTable history = new HistoryTable(activity);
        assertEquals(1, history.getAll().size());
        history.close();
    }

    @Test
    public void typedTextIsSearchedInChosenVerticalAndFirstSearchIsReportedOnce() throws Exception {
        bar().requestFocus();
        View strip = activity.findViewById(R.id.vertical_search_tab_pager);
        assertEquals(View.VISIBLE, strip.getVisibility());
        // The second vertical tab: images.
        ((ViewGroup) ((ViewGroup) strip).getChildAt(0)).getChildAt(1).performClick();
        type("cats and dogs");

        // The query is percent-encoded, with %20 for each space, and appended to the images
        // vertical's search address.
        assertEquals("https://go.pelraro.ru/mimages?android=1&nwapp=1&gp=700005&q=cats%20and%20dogs", web().getUrl());
        assertEquals("cats and dogs", bar().getText().toString());
        assertTrue(ShadowLog.getLogsForTag("MyTracker").toString().contains("event search"));
        HistoryTable history = new HistoryTable(activity);
        // The history row for a search keeps the vertical's label where a page would keep its
        // domain.
        assertEquals(activity.getString(R.string.vertical_history_mimages_app), history.getAll().get(0).getDomainOrVertical());
        history.close();

        type("birds");
        int firstSearchPings = 0;
        Intent started;
        // getNextStartedService removes each intent it returns, so the loop consumes every service
        // started across both searches.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getStringExtra("url").contains("type=first_search")) {
                firstSearchPings++;
            }
        }
        // Only one ping over two searches, and the preference afterwards says the first search is
        // past.
        assertEquals(1, firstSearchPings);
        assertFalse(MailRuBrowserSharedPreferences.getInstance().isFirstSearch());
    }

    @Test
    public void homeTilesOpenBookmarkAndSearchNews() throws Exception {
        Start.runUntil(() -> activity.findViewById(R.id.loading) == null);
        LinearLayout home = (LinearLayout) activity.findViewById(R.id.home);
        // Child 0 of the home layout is the first bookmark row, and child 2 is the first news row.
        home.getChildAt(0).findViewById(R.id.wrap_bookmarks2).performClick();
        assertEquals("https://pelraro.ru/?mainfromapp", web().getUrl());

        home.getChildAt(2).findViewById(R.id.news_item1).performClick();
        // A tapped news item is searched by its text in the default vertical.
        assertEquals("https://go.pelraro.ru/msearch?android=1&nwapp=1&gp=700005&q=city%20marathon%20results", web().getUrl());
    }

    @Test
    public void backForwardAndFavouriteStateFollowPageEvents() throws Exception {
        ImageButton back = (ImageButton) menuBar().findViewById(R.id.back);
        // On the blank start page neither going back nor adding a favourite is allowed.
        assertFalse(back.isEnabled());
        assertFalse(menuBar().findViewById(R.id.add_favs).isEnabled());

        for (String url : new String[]{"http://a.example/", "http://b.example/"}) {
            // Each URL is put in the shadow's history list and also loaded, leaving b current with
            // a behind it.
            shadowOf(web()).pushEntryToHistory(url);
            web().loadUrl(url);
            Start.runUntil(() -> true);
        }
        assertTrue(menuBar().findViewById(R.id.back).isEnabled());
        assertFalse(menuBar().findViewById(R.id.forward).isEnabled());
        assertTrue(menuBar().findViewById(R.id.add_favs).isEnabled());

        FavoritedTable favorites = new FavoritedTable(activity);
        // The favourite is written straight to the table, and the pause and resume comes before
        // the star's icon is checked.
        favorites.put("http://b.example/", "B");
        favorites.close();
        controller.pause().resume();
        // Icons are compared by the resource id their drawables were created from.
        assertEquals(shadowOf(activity.getResources().getDrawable(R.drawable.ic_favs_added)).getCreatedFromResId(),
                shadowOf(((ImageButton) menuBar().findViewById(R.id.add_favs)).getDrawable()).getCreatedFromResId());

        menuBar().findViewById(R.id.back).performClick();
        // The shadow WebView loads nothing, so the finish callback is called by hand before the
        // buttons are checked.
        shadowOf(web()).getWebViewClient().onPageFinished(web(), web().getUrl());
        assertEquals("http://a.example/", web().getUrl());
        assertTrue(menuBar().findViewById(R.id.forward).isEnabled());
    }

    @Test
    public void visitedPagesLandInHistoryWithTitleButOwnPagesDoNot() throws Exception {
        type("http://example.com/");
        shadowOf(web()).getWebChromeClient().onReceivedTitle(web(), "Example Domain");
        // An empty title keeps the one the row has, as the tab does.
        shadowOf(web()).getWebChromeClient().onReceivedTitle(web(), "");

        HistoryTable history = new HistoryTable(activity);
        List<HistoryTable.HistoryItem> items = history.getAll();
        history.close();
        // Still one row: the second title event changed nothing, and the first updated the row
        // rather than adding one.
        assertEquals(1, items.size());
        assertEquals("http://example.com/", items.get(0).getUrl());
        assertEquals("Example Domain", items.get(0).getTitle());
    }

    @Test
    public void addressReturnedByHistoryFavouritesOrAboutOpens() throws Exception {
        clickMenu("history");
        // The history row starts HistoryActivity for a result. Feeding back RESULT_OK with the URL
        // extra opens that address in the current tab.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(HistoryActivity.class.getName(), started.getComponent().getClassName());
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra(HistoryActivity.URL, "http://history.example/"));
        assertEquals("http://history.example/", web().getUrl());

        clickMenu("favorited");
        started = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra(FavoritedActivity.URL, "http://fav.example/"));
        assertEquals("http://fav.example/", web().getUrl());

        clickMenu("version");
        started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());
        // The about screen returns no data, yet RESULT_OK alone opens the help address.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        assertEquals(UrlUtils.HELP_MAIL_RU, web().getUrl());
    }

    @Test
    public void viewIntentOpensAddressInNewTab() throws Exception {
        // newIntent delivers a VIEW intent to the running activity, as a link from another app
        // would.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://link.example/page")));
        Start.runUntil(() -> true);

        assertEquals(2, activity.tabs.getCount());
        assertEquals("http://link.example/page", web().getUrl());
        // The new tab is current and is the first entry of mTabsItems.
        assertEquals(activity.tabs.getCurrentTabUUID(), activity.tabs.mTabsItems.get(0));
        assertEquals("link.example/page", bar().getText().toString());
    }

    @Test
    public void suggestionsFollowTypedTextAndPickedOneIsSearchedOrOpened() throws Exception {
        final ListView suggest = (ListView) activity.findViewById(R.id.viewSuggest);
        bar().requestFocus();
        bar().setText("we");
        // "we" yields seven rows, "news m" one, and a text with no match hides the list.
        Start.runUntil(() -> suggest.getVisibility() == View.VISIBLE && suggest.getAdapter().getCount() == 7);
        bar().setText("news m");
        Start.runUntil(() -> suggest.getAdapter().getCount() == 1);
        bar().setText("zzz");
        Start.runUntil(() -> suggest.getVisibility() == View.GONE);

        bar().setText("we");
        Start.runUntil(() -> suggest.getVisibility() == View.VISIBLE && suggest.getAdapter().getCount() == 7);
        // Row 2 is a plain query and is searched. Row 0 below is a site, opened through a redirect
        // address whose sig value varies, so only the prefix is compared.
        suggest.performItemClick(null, 2, 2);
        assertEquals("https://go.pelraro.ru/msearch?android=1&nwapp=1&gp=700005&q=weather%20today", web().getUrl());

        // The page takes the focus, so the query's own suggestions, once come, leave the list closed.
        AppProcess.drain();
        assertEquals(View.GONE, suggest.getVisibility());
        assertTrue(web().hasFocus());
        bar().requestFocus();
        // Back in the bar, it shows that query's suggestions, then those of what is typed.
        Start.runUntil(() -> suggest.getVisibility() == View.VISIBLE);
        bar().setText("we");
        Start.runUntil(() -> suggest.getVisibility() == View.VISIBLE && suggest.getAdapter().getCount() == 7);
        suggest.performItemClick(null, 0, 0);
        assertTrue(web().getUrl(), web().getUrl().startsWith("https://go.pelraro.ru/redir?q=weather.example&type=sg&via_page=1&redir=https%3A%2F%2Fweather.example%2F&sig="));
    }

    @Test
    public void suggestionsComeAgainForAnEarlierQueryAndATapActsOnTheShownRow() throws Exception {
        final ListView suggest = (ListView) activity.findViewById(R.id.viewSuggest);
        bar().requestFocus();
        bar().setText("weather");
        Start.runUntil(() -> suggest.getVisibility() == View.VISIBLE && suggest.getAdapter().getCount() == 7);

        // Back to "weather" while the fetch for "weather t", which cleared the items, is under way.
        Map<?, ?> items = (Map<?, ?>) field(field(field(activity, "addressBar"), "mSuggest"), "suggestItems");
        bar().setText("weather t");
        // Spins for up to five seconds (5,000,000,000 ns), yielding on each pass. A timeout just
        // ends the wait.
        for (long end = System.nanoTime() + 5000000000L; !items.isEmpty() && System.nanoTime() < end; ) {
            Thread.yield();
        }
        // An earlier query must bring its seven rows back even after the map was cleared.
        bar().setText("weather");
        Start.runUntil(() -> suggest.getVisibility() == View.VISIBLE && suggest.getAdapter().getCount() == 7);

        // A tap before the rows of "weather r" are shown acts on the shown row, weather.example.
        bar().setText("weather r");
        AppProcess.awaitTasks();
        suggest.performItemClick(null, 0, 0);
        assertTrue(web().getUrl(), web().getUrl().startsWith("https://go.pelraro.ru/redir?q=weather.example&"));
    }

    /**
     * Reads a named field by reflection through AppProcess.field, looked up on the owner's runtime
     * class.
     */
    private static Object field(Object owner, String name) throws Exception {
        return AppProcess.field(owner.getClass(), name).get(owner);
    }

    @Test
    public void backClosesHelpDrawerVideoAndPageHistoryInTurnThenLeaves() throws Exception {
        // Two history entries, so one back press steps from b to a.
        shadowOf(web()).pushEntryToHistory("http://a.example/");
        shadowOf(web()).pushEntryToHistory("http://b.example/");
        // The drawer's open state is read only after Start.frames has run, since the drawer
        // animates open.
        activity.findViewById(R.id.menuBtn).performClick();
        Start.frames(activity, 1000);
        android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.inner_drawer_layout);
        assertTrue(drawer.isDrawerOpen(activity.findViewById(R.id.left_drawer)));
        // A full-screen video view is shown the way a page would request it.
        shadowOf(web()).getWebChromeClient().onShowCustomView(new android.widget.FrameLayout(activity), null);
        View video = activity.findViewById(R.id.videoLayout);
        assertEquals(View.VISIBLE, video.getVisibility());

        // Each back press closes one layer, in this order: help, drawer, video (bringing the tab
        // host back), then one page of history. Only the last press finishes the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.help).getVisibility());
        activity.onBackPressed();
        Start.frames(activity, 1000);
        assertFalse(drawer.isDrawerOpen(activity.findViewById(R.id.left_drawer)));
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, video.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.tabhost).getVisibility());
        activity.onBackPressed();
        assertEquals("http://a.example/", web().getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageScriptEndsFullScreenVideoAndUsesTheAppInterface() throws Exception {
        shadowOf(web()).getWebChromeClient().onShowCustomView(new android.widget.FrameLayout(activity), null);
        ((CustomWebView.VideoJavascriptInterface) shadowOf(web()).getJavascriptInterface("_VideoEnabledWebView")).notifyVideoEnd();
        Start.runUntil(() -> true);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.videoLayout).getVisibility());

        type("weather");
        JavaScriptInterface api = (JavaScriptInterface) shadowOf(web()).getJavascriptInterface("MailRuApi");
        // On the search page the script sets the bar text, focuses the bar and reloads once.
        // i18nGetMessage maps a key to the app string with that name and gives null for an unknown
        // key.
        api.autoCorrect("corrected query");
        api.focusAddressBar();
        api.reloadUrl();
        Start.runUntil(() -> true);
        assertEquals("corrected query", bar().getText().toString());
        assertTrue(bar().hasFocus());
        assertEquals(1, shadowOf(web()).getReloadInvocations());
        assertEquals(activity.getString(R.string.retry), api.i18nGetMessage("retry"));
        assertEquals(null, api.i18nGetMessage("no_such_message"));

        // Another site's script neither writes in the bar nor takes it.
        type("other.example/page");
        bar().clearFocus();
        api.autoCorrect("bank.example");
        api.focusAddressBar();
        Start.runUntil(() -> true);
        assertEquals("other.example/page", bar().getText().toString());
        assertFalse(bar().hasFocus());
    }

    @Test
    public void clickedDownloadOpensOnceFromTheShownTabAndOneNoAppViewsSaysSo() throws Exception {
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://files.example/a.zip"));
        // The request is enqueued and marked successful, so the notification click below concerns
        // a finished download.
        long id = downloads.enqueue(request);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Intent clicked = new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED)
                .putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[]{id});

        // Two tabs, then the second closed: each time the file opens once.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://link.example/page")));
        // Runs with two tabs, then one, and each tab registers one receiver for the click action.
        // Each broadcast still starts exactly one VIEW activity, which the second, null read
        // proves.
        for (int tabs = 2; tabs > 0; tabs--) {
            Start.runUntil(() -> true);
            assertEquals(tabs, activity.tabs.getCount());
            assertEquals(tabs, shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                    .filter(r -> r.intentFilter.hasAction(DownloadManager.ACTION_NOTIFICATION_CLICKED)).count());
            activity.sendBroadcast(clicked);
            Start.runUntil(() -> true);
            assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
            assertNull(shadowOf(activity).getNextStartedActivity());
            // Dropping the first-listed tab leaves one tab and, on the next pass, one receiver.
            activity.tabs.removeTab(0);
        }

        // checkActivities(true) makes starting an activity that no app resolves fail. The blob:
        // download then shows the undo bar's error text.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(web()).getDownloadListener().onDownloadStart("blob:https://files.example/5f2c", "", "", "application/zip", 1);
        assertEquals(activity.getString(R.string.unable_to_open_intent),
                ((TextView) activity.getWindow().getDecorView().findViewById(R.id.undobar_message)).getText().toString());
    }

    @Test
    public void loadErrorShowsTheErrorPageOrTheOfflinePage() throws Exception {
        android.webkit.WebViewClient client = shadowOf(web()).getWebViewClient();
        client.onReceivedError(web(), -2, "host lookup", "http://down.example/");
        // The error page asset is loaded as data, with the failing URL as its base.
        assertEquals(asset("http_error.html"), shadowOf(web()).getLastLoadDataWithBaseURL().data);
        assertEquals("http://down.example/", shadowOf(web()).getLastLoadDataWithBaseURL().baseUrl);

        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Without an active network the same error loads the offline page instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        client.onReceivedError(web(), -2, "host lookup", "http://down.example/");
        assertEquals(asset("http_offline.html"), shadowOf(web()).getLastLoadDataWithBaseURL().data);
    }

    /**
     * Reads the asset into a String with the platform charset, to compare it with the data the
     * WebView was given.
     */
    private String asset(String name) throws Exception {
        java.io.InputStream in = activity.getAssets().open(name);
        byte[] data = new byte[in.available()];
        in.read(data);
        in.close();
        return new String(data);
    }

    @Test
    public void pageFileFieldOpensThePickerAndGetsThePickedFileOrNull() throws Exception {
        final List<Uri[]> given = new ArrayList<Uri[]>();
        // Returning true takes ownership of the callback. The started intent is a chooser that
        // wraps ACTION_GET_CONTENT.
        assertTrue(shadowOf(web()).getWebChromeClient().onShowFileChooser(web(), given::add, null));
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) started.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/photo.png")));
        assertArrayEquals(new Uri[]{Uri.parse("content://files/photo.png")}, given.get(0));

        shadowOf(web()).getWebChromeClient().onShowFileChooser(web(), given::add, null);
        started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled pick still calls the callback, once, with null.
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertEquals(2, given.size());
        assertNull(given.get(1));
    }

    @Test
    public void longPressedLinkInSecondTabGetsItsMenuWhoseItemsAct() throws Exception {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://second.example/")));
        Start.runUntil(() -> true);
        final WebView page = web();
        final UUID second = activity.tabs.getCurrentTabUUID();
        // The hit test reports an anchor, so the long press is treated as a press on that link.
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://link.example/a"));

        // The listener consumes the press and shows a dialog: item 0 opens the link in a new tab,
        // item 1 copies its address.
        assertTrue(shadowOf(page).getOnLongClickListener().onLongClick(page));
        Start.runUntil(() -> true);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        assertEquals(activity.getString(R.string.webview_context_menu_open_new_tab), items.getAdapter().getItem(0).toString());
        assertEquals(activity.getString(R.string.webview_context_menu_copy_link_address), items.getAdapter().getItem(1).toString());
        items.performItemClick(null, 1, 1);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://link.example/a", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        assertTrue(shadowOf(page).getOnLongClickListener().onLongClick(page));
        Start.runUntil(() -> true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The open item starts an intent instead of adding a tab itself, so that intent is fed
        // back through newIntent as the system would deliver it.
        controller.newIntent(shadowOf(activity).getNextStartedActivity());
        Start.runUntil(() -> true);
        assertEquals(3, activity.tabs.getCount());
        assertEquals("http://link.example/a", web().getUrl());
        // The new tab records the UUID of the tab the link was pressed in as its referer.
        assertEquals(second, activity.tabs.getCurrentTab().getReferer());
    }

    @Test
    public void menuStarAddsOrRemovesTheFavouriteAndItemsShareGoHomeAndShowTabs() throws Exception {
        type("http://star.example/");
        menuBar().findViewById(R.id.add_favs).performClick();
        // The page is not yet a favourite, so the star starts AddToFavoritedActivity with its URL.
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(ru.pelraro.search.favorited.AddToFavoritedActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("http://star.example/", add.getStringExtra(ru.pelraro.search.favorited.AddToFavoritedActivity.URL));

        FavoritedTable favorites = new FavoritedTable(activity);
        favorites.put("http://star.example/", "Star");
        controller.pause().resume();
        // Once the page is stored and the activity resumed, the same star removes the favourite
        // instead.
        menuBar().findViewById(R.id.add_favs).performClick();
        assertFalse(favorites.isUrlFavorited("http://star.example/"));
        favorites.close();

        clickMenu("share");
        // Sharing goes through a chooser, and the inner SEND intent carries the page URL as text.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://star.example/", share.getStringExtra(Intent.EXTRA_TEXT));

        clickMenu("tabs");
        Start.frames(activity, 1000);
        // The tabs row opens the right drawer of the outer drawer layout, checked once it has had
        // time to animate.
        assertTrue(((android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.outer_drawer_layout)).isDrawerOpen(activity.findViewById(R.id.rightDrawerContainer)));

        clickMenu("home");
        assertEquals(UrlUtils.BLANK_HTML, web().getUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.homeScroll).getVisibility());
    }
}
