/*
 * Runs the browser screen: onCreate builds the address bar, vertical search, drawer menu, home and
 * help views and the Tabs set, then handleIntent acts on the launching intent. User actions from
 * the bar, menu and vertical tabs arrive through listener methods and mostly end in loadUrl or
 * search. These set the current tab's address, load it in its WebView, and refresh the bar, home
 * screen and menu through showPage and updateMenu. Page events from the fragments go to Tabs
 * first, and reach the bar and menu only when they come from the current tab's WebView; titles,
 * icons and visits are written to HistoryTable.
 */
package ru.pelraro.search;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import ru.pelraro.search.addressbar.AddressBar;
import ru.pelraro.search.customviews.HelpView;
import ru.pelraro.search.customviews.HomeView;
import ru.pelraro.search.db.MailRuBrowserSharedPreferences;
import ru.pelraro.search.db.webinfo.FavoritedTable;
import ru.pelraro.search.db.webinfo.HistoryTable;
import ru.pelraro.search.favorited.AddToFavoritedActivity;
import ru.pelraro.search.favorited.FavoritedActivity;
import ru.pelraro.search.history.HistoryActivity;
import ru.pelraro.search.leftmenu.Menu;
import ru.pelraro.search.mrb.Mrb;
import ru.pelraro.search.notification.Notification;
import ru.pelraro.search.tabs.TabInfo;
import ru.pelraro.search.tabs.TabManager;
import ru.pelraro.search.tabs.Tabs;
import ru.pelraro.search.util.BitmapUtils;
import ru.pelraro.search.util.KeyboardUtils;
import ru.pelraro.search.util.ResourceUtil;
import ru.pelraro.search.util.UrlUtils;
import ru.pelraro.search.vertical.VerticalSearch;

/**
 * The browser's screen. It joins the address bar, the vertical search tabs, the left menu, the tabs,
 * the home screen and the help overlay, and feeds them the page events of the tabs' WebViews.
 */
public class MainActivity extends FragmentActivity implements WebViewFragment.OnEventListener,
        AddressBar.OnAddressBarActionListener, Menu.OnInnerClickListener,
        VerticalSearch.VerticalSearchListener, TabManager.OnTabChangedListener {

    public static final String TAG = "MainActivity";
    /**
     * Value of the kind parameter of this app's statistics.
     */
    private static final String MRB_KIND = "search_app";

    /**
     * Request codes for startActivityForResult; they must stay distinct, since onActivityResult
     * tells the returning screens apart only by this number.
     */
    private static final int REQUEST_HISTORY = 1;
    private static final int REQUEST_FAVORITED = 2;
    private static final int REQUEST_MORE = 3;
    private static final int REQUEST_ABOUT = 4;
    private static final int REQUEST_VOICE = 5;
    private static final int REQUEST_FILE = 6;

    public Tabs tabs;
    private AddressBar addressBar;
    private VerticalSearch verticalSearch;
    private Menu menu;
    private HomeView homeView;
    private HelpView helpView;
    /**
     * Callback of the page's file chooser, held from onAttachFile until the REQUEST_FILE result
     * answers it; a second onAttachFile before that replaces it.
     */
    private ValueCallback<Uri> uploadMessage;
    // The page's media address, per tab; set from the page's script thread.
    private final Map<UUID, String> mediaUrls = Collections.synchronizedMap(new HashMap<UUID, String>());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        addressBar = new AddressBar(this);
        addressBar.setOnAddressBarActionListener(this);

        verticalSearch = new VerticalSearch(this, this);
        verticalSearch.updateViews();
        // Filled and then hidden at once; onFocusChanged shows it only while the address bar
        // reports focus.
        verticalSearch.hideVerticalSearchView();

        // Opening the drawer hides the soft keyboard, so the keyboard of the address bar does not
        // stay over the menu.
        menu = new Menu(this, new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                KeyboardUtils.hideKeyboard(drawerView);
            }
        }, this);
        findViewById(R.id.menuBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.switchMenu();
            }
        });

        homeView = new HomeView((ScrollView) findViewById(R.id.homeScroll), this);
        helpView = new HelpView(this);
        // The help overlay appears at every start until it is closed with Back, which is where
        // shownHelp is stored.
        if (!MailRuBrowserSharedPreferences.getInstance().getShownHelp()) {
            helpView.show();
        }

        tabs = new Tabs(this);
        // The listener is set before loadTabs, so a tab change made while loading already updates
        // the bar and menu.
        tabs.mTabManager.setOnTabChangedListener(this);
        tabs.loadTabs();

        Mrb.init(this, MRB_KIND, "start");
        new Notification();

        // Runs last, after the tabs are loaded, because its branches open new tabs or search in
        // the current tab.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current, so later reads see this intent rather than the one
        // that first launched the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * The widget's intents carry "element" or a news "query"; any other intent with an address (a
     * link from another app, a shortcut, a notification, "open in new tab") opens it in a new tab.
     */
    private void handleIntent(Intent intent) {
        // The checks run in order and the first match wins: element, then query, then the data
        // address; an intent with none of them does nothing. For example an intent with element
        // TEXT_SEARCH and a data address only focuses the bar.
        String element = intent.getStringExtra("element");
        if ("TEXT_SEARCH".equals(element)) {
            focusAddressBar();
        } else if ("SPEAK_SEARCH".equals(element)) {
            startVoiceSearch();
        } else if (intent.getStringExtra("query") != null) {
            search(intent.getStringExtra("query"));
        } else if (intent.getData() != null) {
            if (intent.getBooleanExtra("with_referer", false)) {
                // The current tab's UUID is read before the new tab is made, so the referer is the
                // tab the link came from.
                UUID parent = tabs.getCurrentTabUUID();
                tabs.get(tabs.newTabFromCurrentTab(intent.getDataString())).setReferer(parent);
            } else {
                tabs.newTab(null, intent.getDataString());
            }
        }
    }

    private void startVoiceSearch() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // The language extra is added only when the build sets one; otherwise the recognizer's
        // default is used.
        if (!TextUtils.isEmpty(BuildConfig.VOICE_LANGUAGE)) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, BuildConfig.VOICE_LANGUAGE);
        }
        // resolveActivity is null when no installed app handles speech recognition, so
        // REQUEST_VOICE is only started when an app can answer it.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_VOICE);
            return;
        }
        // No recognizer: the store page of one
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(UrlUtils.MARKET_VOICE_SEARCH)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.unable_to_open_intent, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on resume because a screen started from here, such as adding a favourite, may
        // have changed the favourite state of the current address.
        updateMenu();
    }

    @Override
    protected void onPause() {
        // The fragments keep their WebView state in their tabs first.
        super.onPause();
        tabs.saveTabs();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        homeView.setOrientation(newConfig.orientation);
        helpView.setOrientation(newConfig.orientation);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FILE) {
            if (uploadMessage != null) {
                // A cancelled or empty pick answers with null so the page's chooser is released;
                // the callback is then dropped so it is not answered twice.
                uploadMessage.onReceiveValue(resultCode == RESULT_OK && data != null ? data.getData() : null);
                uploadMessage = null;
            }
            return;
        }
        // The other requests act only on RESULT_OK; a cancelled History or Favourites screen
        // leaves the current page as it is.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_HISTORY:
                loadUrl(data.getStringExtra(HistoryActivity.URL));
                break;
            case REQUEST_FAVORITED:
                loadUrl(data.getStringExtra(FavoritedActivity.URL));
                break;
            case REQUEST_MORE:
                loadUrl(data.getStringExtra(MoreMailRuActivity.URL));
                break;
            case REQUEST_ABOUT:
                loadUrl(UrlUtils.HELP_MAIL_RU);
                break;
            case REQUEST_VOICE:
                // The recognizer lists its guesses best first; only the first is searched, and a
                // null or empty list searches nothing.
                ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (results != null && !results.isEmpty()) {
                    search(results.get(0));
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes layers from the top down and stops at the first that reacts: help overlay,
        // left drawer, tab menu, the tab's fragment, page history, then Tabs; only if none reacts
        // does the default handling run.
        if (helpView.getVisibility() == View.VISIBLE) {
            helpView.hide();
            // Closing help with Back is what marks it as seen, so onCreate stops showing it.
            MailRuBrowserSharedPreferences.getInstance().putShownHelp(true);
            return;
        }
        DrawerLayout innerDrawer = (DrawerLayout) findViewById(R.id.inner_drawer_layout);
        if (innerDrawer.isDrawerOpen(findViewById(R.id.left_drawer))) {
            menu.hideMenu();
            return;
        }
        if (tabs.hideTabMenu()) {
            return;
        }
        WebView webView = currentWebView();
        if (webView != null) {
            if (tabs.getCurrentTab().fragment.onBackPressed()) {
                return;
            }
            if (webView.canGoBack()) {
                webView.goBack();
                return;
            }
            // With no page history left, Tabs gets the last chance to consume Back for this
            // WebView before the activity's default handling.
            if (tabs.onBackPressed(webView)) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware Menu key toggles the left drawer and the event is consumed, so no options
        // menu opens.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            menu.switchMenu();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * A tab's fragment registers this activity for the long-pressed page's menu: the current tab's
     * fragment makes it and takes the chosen item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        tabs.getCurrentTab().fragment.onCreateContextMenu(contextMenu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return tabs.getCurrentTab().fragment.onContextItemSelected(item);
    }

    /**
     * Null when there is no current tab; the fragment's WebView itself may also still be null.
     */
    private WebView currentWebView() {
        TabInfo tab = tabs.getCurrentTab();
        return tab != null ? tab.fragment.mWebView : null;
    }

    private String currentUrl() {
        TabInfo tab = tabs.getCurrentTab();
        return tab != null ? tab.getUrl() : null;
    }

    private boolean isCurrent(WebView view) {
        // Compared by identity, so events from background tabs update only Tabs and not the bar or
        // menu.
        return view != null && view == currentWebView();
    }

    /**
     * The app's own pages (home, error pages) are not recorded in history.
     */
    private boolean isOwnPage(String url) {
        return url.startsWith("file:///android_asset/") || UrlUtils.isAboutBlank(url);
    }

    /**
     * Opens url in the current tab.
     */
    private void loadUrl(String url) {
        TabInfo tab = tabs.getCurrentTab();
        // The address is stored in the tab before loading, so a fragment whose WebView does not
        // exist yet still opens it later in onFragmentCreated.
        tab.setUrl(url);
        if (tab.fragment.mWebView != null) {
            tab.fragment.mWebView.loadUrl(url);
        }
        showPage(url);
        updateMenu();
    }

    private void search(String text) {
        MailRuBrowserSharedPreferences prefs = MailRuBrowserSharedPreferences.getInstance();
        // The flag is cleared before Mrb.init runs, so the first_search event is sent once per
        // install of the preferences.
        if (prefs.isFirstSearch()) {
            prefs.putFirstSearch(false);
            Mrb.init(this, MRB_KIND, "first_search");
        }
        // The vertical's name is the name of the string that holds its search path.
        String path = ResourceUtil.getStringResource(this, "@string/" + verticalSearch.getSearchVertical());
        // The query is percent-encoded before getSearchUrl joins it to the path, so spaces or an
        // ampersand in it cannot split the address.
        loadUrl(UrlUtils.getSearchUrl(path, Uri.encode(text)));
    }

    /**
     * Shows url in the address bar, and the home screen for the home page or a tab with no page.
     */
    private void showPage(String url) {
        // A tab with no address shows an empty bar rather than the text null.
        addressBar.setUrl(url != null ? url : "");
        if (url == null || UrlUtils.isHome(url)) {
            homeView.show();
        } else {
            homeView.hide();
        }
    }

    private void updateMenu() {
        WebView webView = currentWebView();
        // Back and forward follow the current WebView's history; both are off when there is no
        // WebView.
        menu.setBackForwardEnabled(webView != null && webView.canGoBack(), webView != null && webView.canGoForward());

        String url = currentUrl();
        // Own pages and tabs without an address cannot be favourited, so the button is disabled;
        // otherwise the table is opened just for this lookup and closed again.
        if (url == null || isOwnPage(url)) {
            menu.setFavsState(Menu.STATE_FAVORITED_DISABLED);
        } else {
            FavoritedTable table = new FavoritedTable(this);
            menu.setFavsState(table.isUrlFavorited(url) ? Menu.STATE_FAVORITED_ADDED : Menu.STATE_FAVORITED_NOT_ADDED);
            table.close();
        }
    }

    // Called by JavaScriptInterface and the home screen's tiles

    public void reloadWeb() {
        WebView webView = currentWebView();
        if (webView != null) {
            webView.reload();
        }
    }

    public void focusAddressBar() {
        addressBar.requestFocus();
    }

    public void setTextAddressBarOfWeb(String text) {
        addressBar.autoCorrect(text);
    }

    public void setMediaUrl(String url) {
        // Keyed by the tab that is current when the page's script calls in, so each tab keeps its
        // own media address.
        mediaUrls.put(tabs.getCurrentTabUUID(), url);
    }

    public void clearMediaUrl() {
        mediaUrls.remove(tabs.getCurrentTabUUID());
    }

    public void openBookmark(String url) {
        loadUrl(url);
    }

    public void openHome(String query) {
        search(query);
    }

    // TabManager.OnTabChangedListener

    @Override
    public void onTabChanged(TabInfo tab) {
        // The new tab's stored address drives the bar and home screen; loading is switched off
        // because the bar's loading state belonged to the previous tab.
        showPage(tab.getUrl());
        addressBar.setLoading(false);
        updateMenu();
    }

    // AddressBar.OnAddressBarActionListener

    @Override
    public void onClearPressed() {
        // AddressBar empties the field itself; nothing else changes.
    }

    @Override
    public void onReloadPressed() {
        reloadWeb();
    }

    @Override
    public void onStopLoadingPressed() {
        WebView webView = currentWebView();
        if (webView != null) {
            webView.stopLoading();
        }
        // The bar leaves the loading state even when there is no WebView, so the button does not
        // stay stuck on stop.
        addressBar.setLoading(false);
    }

    /**
     * A submit from the bar leaves it as Back in the bar does, so the suggestions close.
     */
    @Override
    public void onSearchUrl(String url) {
        getMyFocus();
        loadUrl(url);
    }

    @Override
    public void onSearchText(String text) {
        // Focus moves before the search, as for an address submitted from the bar.
        getMyFocus();
        search(text);
    }

    /**
     * Back in the address bar: the page takes the focus.
     */
    @Override
    public void getMyFocus() {
        addressBar.hideKeyboard();
        WebView webView = currentWebView();
        if (webView != null) {
            webView.requestFocus();
        }
    }

    @Override
    public void onFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            verticalSearch.showVerticalSearchView();
        } else {
            verticalSearch.hideVerticalSearchView();
        }
    }

    // VerticalSearch.VerticalSearchListener

    @Override
    public void onVerticalChanged() {
        // A query already typed is searched again in the chosen vertical.
        String text = addressBar.getText();
        // A blank or whitespace-only field is not searched, so switching vertical with an empty
        // bar only changes the selection.
        if (text.trim().length() > 0) {
            search(text);
        }
    }

    // Menu.OnInnerClickListener

    @Override
    public void onMenuItemClick(String pref) {
        // Each action string maps to one screen or tab action and unknown strings are ignored;
        // screens started for a result come back through onActivityResult.
        switch (pref) {
            case Menu.ACTION_SHARE:
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, currentUrl());
                startActivity(Intent.createChooser(share, null));
                break;
            case Menu.ACTION_SHOWCASE:
                startForResult(MoreMailRuActivity.class, REQUEST_MORE);
                break;
            case Menu.ACTION_HISTORY:
                startForResult(HistoryActivity.class, REQUEST_HISTORY);
                break;
            case Menu.ACTION_OPENTABS:
                tabs.openDrawer();
                break;
            case Menu.ACTION_HOME:
                loadUrl(UrlUtils.BLANK_HTML);
                break;
            case Menu.ACTION_FAVORITED:
                startForResult(FavoritedActivity.class, REQUEST_FAVORITED);
                break;
            case Menu.ACTION_VERSION:
                startForResult(AboutActivity.class, REQUEST_ABOUT);
                break;
        }
    }

    private void startForResult(Class<?> activity, int requestCode) {
        startActivityForResult(new Intent(this, activity), requestCode);
        // Forward transition, the same one used when opening AddToFavoritedActivity.
        overridePendingTransition(R.anim.activity_forward_in, R.anim.activity_forward_out);
    }

    @Override
    public void onBackPagePressed() {
        WebView webView = currentWebView();
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        }
    }

    @Override
    public void onForwardPagePressed() {
        WebView webView = currentWebView();
        if (webView != null && webView.canGoForward()) {
            webView.goForward();
        }
    }

    @Override
    public void onAddToFavsPressed() {
        Intent intent = new Intent(this, AddToFavoritedActivity.class);
        intent.putExtra(AddToFavoritedActivity.URL, currentUrl());
        startActivity(intent);
        overridePendingTransition(R.anim.activity_forward_in, R.anim.activity_forward_out);
    }

    @Override
    public void onRemoveFromFavsPressed() {
        FavoritedTable table = new FavoritedTable(this);
        // The table is closed right after the delete, and updateMenu then reads it again to switch
        // the button back to not added.
        table.delete(currentUrl());
        table.close();
        updateMenu();
    }

    // WebViewFragment.OnEventListener

    @Override
    public void onFragmentCreated() {
        // A new fragment's WebView is empty unless its saved state was restored: it opens the address
        // its tab was opened with, or the home page.
        for (TabInfo tab : tabs.mTabsMap.values()) {
            WebView webView = tab.fragment.mWebView;
            // A WebView whose getUrl is not null already has a page and is left alone; the loop
            // covers every tab, not only the fragment just created.
            if (webView != null && webView.getUrl() == null) {
                webView.loadUrl(tab.getUrl() != null ? tab.getUrl() : UrlUtils.BLANK_HTML);
            }
        }
        updateMenu();
    }

    @Override
    public void onPageStarted(WebView view, String url) {
        // Tabs records the start for every tab; the bar, home screen and menu change only for the
        // current tab.
        tabs.onPageStarted(view, url);
        if (isCurrent(view)) {
            showPage(url);
            addressBar.setLoading(true);
            updateMenu();
        }
    }

    @Override
    public void onPagePreloader(WebView view) {
        tabs.onPagePreloader(view);
        if (isCurrent(view)) {
            addressBar.setLoading(true);
        }
    }

    @Override
    public void onPageFinished(WebView view) {
        tabs.onPageFinished(view);
        if (isCurrent(view)) {
            addressBar.setLoading(false);
            updateMenu();
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        tabs.onReceivedTitle(view, title);
        // The WebView's address names the history row to retitle; empty titles are skipped so the
        // row keeps its earlier title.
        String url = view.getUrl();
        if (url != null && !TextUtils.isEmpty(title)) {
            HistoryTable table = new HistoryTable(this);
            table.updateTitleIfNecessary(url, title);
            table.close();
        }
    }

    /**
     * Comes on a background thread, so the tab's address is read instead of the WebView's.
     */
    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        // The hash is computed once and passed both to Tabs, which returns the colour, and to
        // HistoryTable with that colour.
        int faviconHash = BitmapUtils.getBitmapHash(icon);
        int color = tabs.onReceivedIcon(view, icon, faviconHash);
        // tabs.get(view) gives the key of the tab holding this WebView, and tabs.get of that key
        // its TabInfo; a null tab or address writes no history.
        TabInfo tab = tabs.get(tabs.get(view));
        if (tab != null && tab.getUrl() != null) {
            HistoryTable table = new HistoryTable(this);
            table.updateFaviconIfNecessary(tab.getUrl(), faviconHash, icon, color);
            table.close();
        }
    }

    @Override
    public void onHistoryEvent(WebView view, String url) {
        if (url == null) {
            return;
        }
        // The app's own pages get their page info, which restores their tabs, but no history row.
        HistoryTable table = new HistoryTable(this);
        // The row takes the title, favicon and colour that Tabs holds for this WebView at the
        // moment of the visit, stamped with the current time; the last argument is false for own
        // pages.
        table.put(new HistoryTable.HistoryItem(tabs.getTitle(view), tabs.getFavicon(view), tabs.getFaviconColor(view),
                url, System.currentTimeMillis(), !isOwnPage(url)));
        table.close();
    }

    @Override
    public void onError() {
        // Only the bar's loading state changes here.
        addressBar.setLoading(false);
    }

    @Override
    public void onAttachFile(ValueCallback<Uri> mUploadMessage) {
        // The callback is kept until onActivityResult answers it; the chooser offers any openable
        // file of any type.
        uploadMessage = mUploadMessage;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(Intent.createChooser(intent, null), REQUEST_FILE);
    }
}
