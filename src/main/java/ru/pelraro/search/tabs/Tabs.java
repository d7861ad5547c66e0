/*
 * Keeps the browser's tabs and shows them in a right-side drawer list. An ordered list of tab ids
 * backs the list adapter, and a map from id to tab data is shared with the adapter and TabManager.
 * A history stack records the order in which tabs were selected, and its last entry is the current
 * tab. Tabs registers itself as TabManager's tab-added listener, so onNewTab puts each id into the
 * ordered list. Web view callbacks find their tab by scanning the map, update its title, url and
 * favicon, then refresh the list. Tabs close by swipe, close button or back navigation, and the
 * history stack picks the tab to show next.
 */
package ru.pelraro.search.tabs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import ru.pelraro.search.R;
import ru.pelraro.search.WebViewFragment;
import ru.pelraro.search.db.webinfo.TabsTable;
import ru.pelraro.search.db.webinfo.WebInfoTable;
import ru.pelraro.search.util.BitmapUtils;
import ru.pelraro.search.util.KeyboardUtils;
import ru.pelraro.search.util.ScreenUtils;

public class Tabs implements TabManager.OnTabAddedListener {
    /**
     * Tab ids in drawer order. The adapter is built on this same list object, so an index here is
     * also an adapter row position.
     */
    public List<UUID> mTabsItems = new ArrayList<UUID>();
    /**
     * Tab data keyed by id. The same map object is handed to the adapter and to TabManager, so
     * changes made here show up in both.
     */
    public LinkedHashMap<UUID, TabInfo> mTabsMap = new LinkedHashMap<UUID, TabInfo>();
    private DrawerLayout mDrawerOuterLayout;
    private SwipeDismissListViewTouchListener mTouchListener;
    private TabsAdapter mTabsAdapter;
    private LinearLayout mDrawerRightContainer;
    private ListView mDrawerRightList;
    public TabManager mTabManager;
    public TabHost mTabHost;
    /**
     * Raw screen coordinates of the last ACTION_DOWN on the drawer layout. On ACTION_UP they are
     * used to tell a tap from a drag.
     */
    private float startedAtX = 0;
    private float startedAtY = 0;
    /**
     * Last state reported by the drawer listener. The outer touch handler acts on a release only
     * while this is settling or dragging.
     */
    private int drawerLayoutState = DrawerLayout.STATE_IDLE;
    public TextView mTabsQuantityTextView;
    public LinearLayout mTabsToggle;
    private FragmentActivity activity;
    private Context context;

    /**
     * Ids of selected tabs in selection order. One id can appear more than once, and getLast() is
     * the current tab.
     */
    public TabsHistoryStack mTabsHistoryStack;


    /**
     * Looks up views by id, so the activity's layout must already be set. The drawer and touch
     * listeners use mTabsAdapter and mTouchListener, which are assigned further down, so those
     * callbacks only work once construction has finished.
     */
    public Tabs(final FragmentActivity act) {
        context = act;
        activity = act;
        mTabsToggle = (LinearLayout) act.findViewById(R.id.toggleTabs);
        mTabsQuantityTextView = (TextView) act.findViewById(R.id.tabsQuanity);
        mDrawerOuterLayout = (DrawerLayout) act.findViewById(R.id.outer_drawer_layout);
        mDrawerRightContainer = (LinearLayout) act.findViewById(R.id.rightDrawerContainer);
        mDrawerRightList = (ListView) act.findViewById(R.id.right_drawer);
        mDrawerOuterLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // The soft keyboard is hidden whenever the tabs drawer finishes opening.
                KeyboardUtils.hideKeyboard(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // do not handle drawer state if gesture in progress
                if (newState == DrawerLayout.STATE_DRAGGING) {
                    // While the drawer itself is being dragged, swipe-to-dismiss on the rows is
                    // switched off so the drag is not read as a tab swipe. Every other state
                    // switches it back on.
                    mTabsAdapter.notifyDataSetChanged();
                    mTouchListener.setEnabled(false);
                } else {
                    mTouchListener.setEnabled(true);
                }

                // Stored so that the outer touch listener can check it on ACTION_UP.
                drawerLayoutState = newState;

            }
        });

        // Forbid open and hide menu by swipe
        mDrawerOuterLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        startedAtX = event.getRawX();
                        startedAtY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:

                        // When the drawer is idle, the break leaves the switch and the release
                        // falls through to the swipe listener below.
                        if (drawerLayoutState != DrawerLayout.STATE_SETTLING && drawerLayoutState != DrawerLayout.STATE_DRAGGING) {
                            break;
                        }

                        // A release counts as a tap if it moved under 10 px on both axes. For
                        // example, a press at (500,300) released at (506,295) is a tap and closes
                        // the drawer.
                        boolean isTap = Math.abs(startedAtX - event.getRawX()) < 10 && Math.abs(startedAtY - event.getRawY()) < 10;
//
// Drawer Layout handle clicks if drawer already opened and prevent open new drawer. Also stop handle clicks if close drawer. So there are workaround:
//                      1.  onRawUp from tap - hide menu, all UNNECESSARY draggings and tap handles in else blocks
//                      2.  forbid interceptTouch all area inside of DrawerLayout and check manually where intercept touch
//
                        final ScreenUtils.ScreenSize sz = ScreenUtils.getSize(activity);
                        // Take a 1080 px wide screen with a 600 px drawer container. A release at
                        // x < 480 opens the drawer, x < 780 also opens it, and x >= 780 closes it.
                        // So a drag ends with the drawer open when it is released left of the
                        // container's midpoint.
                        if (isTap) {
                            mDrawerOuterLayout.closeDrawer(Gravity.END);
                            return true;
                        } else if (event.getRawX() < sz.getWidthInPx()  - mDrawerRightContainer.getWidth()) {     // if tube of horror then open
                            mDrawerOuterLayout.openDrawer(Gravity.END);
                            return true;
                        }  else if (event.getRawX() < (sz.getWidthInPx() - mDrawerRightContainer.getWidth() / 2)) { // if drawer uncover then open
                            mDrawerOuterLayout.openDrawer(Gravity.END);
                            return true;
                        } else if (event.getRawX() >= (sz.getWidthInPx() - mDrawerRightContainer.getWidth() / 2)) {   // if drawer hide then close
                            mDrawerOuterLayout.closeDrawer(Gravity.END);
                            return true;
                        }
                        return false;
                }
                // Moves, cancels and releases while the drawer is idle all go to the row
                // swipe-to-dismiss listener.
                if (mTouchListener.onTouch(v, event)) {
                    return true;
                }

                return false;
            }
        });

        // The close button only dismisses a row that is currently on screen. If getViewInPos
        // returns null, the click does nothing.
        mTabsAdapter = new TabsAdapter(act, mTabsItems, mTabsMap,new Tabs.OnClickCloseButtonListener() {
            @Override
            public void onClickCloseButton(int position) {
                View tabView = getViewInPos(position);
                if (tabView != null) {
                    dismiss(tabView, position);
                }
            }
        }, new OnSizeChangedListener() {
            @Override
            public void onQuantityChanged(int oldSize, int newSize) {
                // The counter shows the tab count up to 99. A count of 100 or more is shown as
                // "99".
                if (newSize < 100) {
                    mTabsQuantityTextView.setText("" + newSize);
                } else {
                    mTabsQuantityTextView.setText("99");
                }
            }
        });

        mDrawerOuterLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.END);
        mDrawerRightList.setAdapter(mTabsAdapter);
        mDrawerRightList.setOnItemClickListener(new TabClickListener());

        // Create a ListView-specific touch listener. ListViews are given special treatment because
        // by default they handle touches for their list items... i.e. they're in charge of drawing
        // the pressed state (the list selector), handling list item clicks, etc.
        mTouchListener =
                new SwipeDismissListViewTouchListener(
                        mDrawerRightList,
                        new SwipeDismissListViewTouchListener.OnDismissCallback() {
                            @Override
                            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                                // Only the first entry of the reverse-sorted array, which is the
                                // largest position, is removed.
                                if (reverseSortedPositions.length > 0) {
                                    int int_position = reverseSortedPositions[0];

                                    Tabs.this.removeTab(int_position);
                                }
                            }
                        }

                );

        // The outer layout also forwards idle-state touches to this same listener.
        mDrawerRightList.setOnTouchListener(mTouchListener);
        // Setting this scroll listener is required to ensure that during ListView scrolling,
        // we don't look for swipes.
        mDrawerRightList.setOnScrollListener(mTouchListener.makeScrollListener());

        mTabsToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDrawerOuterLayout.openDrawer(Gravity.END);
            }
        });

        mTabHost = (TabHost) act.findViewById(android.R.id.tabhost);
        // TabHost.setup() must run before tabs are added to a TabHost found by id rather than
        // owned by a TabActivity.
        mTabHost.setup();

        mTabsHistoryStack = new TabsHistoryStack();
        // History is restored before TabManager exists, so that loadTabs can select the last
        // stored tab.
        mTabsHistoryStack.restoreFromPrefs();

        mTabManager = new TabManager(act, mTabHost, R.id.realtabcontent, mTabsMap);
        mTabManager.setOnTabAddedListener(this);

    }


    /**
     * Counts the map entries, not the ordered list.
     */
    public int getCount() {
        return this.mTabsMap.size();
    }

    public UUID newTab() {
        return newTab(null);
    }

    public UUID newTab(UUID parentUuid) {
        return newTab(parentUuid, null);
    }


    public UUID newTabFromCurrentTab() {
        return newTabFromCurrentTab(null);
    }

    public UUID newTabFromCurrentTab(String url) {
        return newTab(getCurrentTabUUID(), url);
    }

    /**
     * The id is built from two Random longs. After addTab, the new id must already be in
     * mTabsItems (put there by onNewTab), because indexOf is used for both the scroll and the
     * selection. The scroll is posted so it runs after the list has laid out the new row.
     * setCurrentTab then pushes the id onto history and closes the drawer.
     */
    public UUID newTab(UUID parentUuid, String url) {
        final TabInfo tabItem = new TabInfo();

        Random r = new Random();
        final UUID rand = new UUID(r.nextLong(), r.nextLong());

        mTabManager.addTab(rand, tabItem, parentUuid, url);

        mTabsAdapter.notifyDataSetChanged();

        mDrawerRightList.post(new Runnable() {
            @Override
            public void run() {
                mDrawerRightList.smoothScrollToPosition(mTabsItems.indexOf(rand));
            }
        });


        setCurrentTab(mTabsItems.indexOf(rand));

        return rand;
    }


    /**
     * The stored table is cleared and then filled from the current map, so tabs closed since the
     * last save are not kept.
     */
    public void saveTabs() {
        TabsTable tabsTable = new TabsTable(context);
        tabsTable.clear();
        tabsTable.putAll(mTabsMap);

        mTabsHistoryStack.saveToPrefs();
    }

    /**
     * If nothing is stored, one blank tab is created. Otherwise ids at the end of the history that
     * are no longer in the list are dropped until a known one is found, and that tab is selected.
     * If no history entry is known, the first tab is selected. For example, with history [X,Y]
     * where Y was not stored, Y is removed and X is shown. setCurrentTab(0) needs addTabs to have
     * filled mTabsItems.
     */
    public void loadTabs() {
        TabsTable tabsTable = new TabsTable(context);
        LinkedHashMap<UUID, TabInfo> map = tabsTable.get();

        mTabManager.addTabs(map);

        if (map.size() > 0) {

            if (mTabsHistoryStack.getLast() == null) {
                setCurrentTab(0);
            } else {

                while (mTabsHistoryStack.size() > 0 && mTabsItems.indexOf(mTabsHistoryStack.getLast()) == -1) {
                    mTabsHistoryStack.remove(mTabsHistoryStack.getLast());
                }

                if (mTabsHistoryStack.size() > 0) {
                    setCurrentTab(mTabsItems.indexOf(mTabsHistoryStack.getLast()));
                } else {
                    setCurrentTab(0);
                }

            }

        } else {
            newTab();
        }

    }


    /**
     * Returns TabManager's last shown tab, not a value read from the history stack.
     */
    public TabInfo getCurrentTab() {
        return mTabManager.mLastTab;
    }

    /**
     * Returns null when the history is empty.
     */
    public UUID getCurrentTabUUID() {
        return mTabsHistoryStack.getLast();
    }

    /**
     * Linear scan over all tabs. Returns null if no tab's fragment holds this web view.
     */
    public UUID get(WebView view) {
        for (Map.Entry<UUID, TabInfo> entry : mTabsMap.entrySet()) {
            if (entry.getValue().fragment != null && entry.getValue().fragment.mWebView != null && entry.getValue().fragment.mWebView.equals(view)) {
                return entry.getKey();
            }
        }

        return null;
    }

    public TabInfo get(UUID uuid) {
        return mTabsMap.get(uuid);
    }

    private int indexOf(UUID uuid) {
        return mTabsItems.indexOf(uuid);
    }

    /**
     * Back from a tab that has a referer closes that tab. The referer, if it is still open, is
     * pushed onto history first, and this order matters: removeTab then strips the closed id from
     * history, leaving the referer on top, so it is shown. Returns false when the tab has no
     * referer or is not in the list.
     */
    public boolean onBackPressed(WebView view) {
        UUID browserFromFragment = get(view);
        TabInfo tabInfo = this.get(browserFromFragment);
        if (tabInfo != null && tabInfo.getReferer() != null) {
            int currentBrowserPosition = this.indexOf(browserFromFragment);

            if (currentBrowserPosition != -1) {
                if (this.indexOf(tabInfo.getReferer()) != -1) {
                    mTabsHistoryStack.add(tabInfo.getReferer());
                }

                removeTab(currentBrowserPosition);

                return true;
            }
        }

        return false;
    }


    /**
     * set fragment to tabhost
     *
     * @param index 0 based index of fragment
     */
    private void setCurrentTab(int index) {

        // The id is pushed even if it is already in history. The TabHost tab is found by the id's
        // toString, the same tag removeTab uses. The row is then highlighted and the drawer
        // closed.
        mTabsHistoryStack.add(mTabsItems.get(index));
        mTabHost.setCurrentTabByTag(mTabsItems.get(index).toString());
        mTabsAdapter.setChecked(mTabsItems.get(index));
        mTabsAdapter.notifyDataSetChanged();
        hideTabMenu();
    }

    /**
     * WebChromeClient.onReceivedIcon
     *
     * @return favicon color
     */
    public int onReceivedIcon(WebView view, final Bitmap favicon, int faviconHash) {
        // Favicon fields are updated only when the hash differs from the stored one, so the
        // dominant color is recalculated just for a new icon. The list refresh is posted to the UI
        // thread. Returns the tab's dominant color after any update, or 0 if the web view has no
        // tab.
        UUID currentWebViewFragmentUUID = get(view);

        TabInfo current_browser_item = mTabsMap.get(currentWebViewFragmentUUID);
        if (current_browser_item != null && current_browser_item.getFaviconHash() != faviconHash) {
            mTabsMap.get(currentWebViewFragmentUUID).setFavicon(favicon);
            mTabsMap.get(currentWebViewFragmentUUID).setFaviconHash(faviconHash);
            mTabsMap.get(currentWebViewFragmentUUID).setColor(BitmapUtils.getDominantColor(favicon));
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTabsAdapter.notifyDataSetChanged();
                }
            });
        }

        return current_browser_item != null ? current_browser_item.getDominantColor() : 0;
    }

    public Bitmap getFavicon(WebView view) {
        UUID currentWebViewFragmentUUID = get(view);

        if (mTabsMap.get(currentWebViewFragmentUUID) != null) {
            return mTabsMap.get(currentWebViewFragmentUUID).getFavicon();
        }

        return null;
    }

    /**
     * Returns 0 when the web view belongs to no tab.
     */
    public int getFaviconColor(WebView view) {
        UUID currentWebViewFragmentUUID = get(view);

        if (mTabsMap.get(currentWebViewFragmentUUID) != null) {
            return mTabsMap.get(currentWebViewFragmentUUID).getDominantColor();
        }

        return 0;
    }

    /**
     * WebChromeClient.onReceivedTitle
     */
    public void onReceivedTitle(WebView view, String title) {
        // A null or empty title keeps the old title, but the list is still refreshed.
        UUID currentWebViewFragmentUUID = get(view);

        if (mTabsMap.get(currentWebViewFragmentUUID) != null) {
            if (title != null && !title.equals("")) {
                mTabsMap.get(currentWebViewFragmentUUID).setTitle(title);
            }
            mTabsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns an empty string when the web view belongs to no tab.
     */
    public String getTitle(WebView view) {
        UUID currentWebViewFragmentUUID = get(view);

        if (mTabsMap.get(currentWebViewFragmentUUID) != null) {
            return mTabsMap.get(currentWebViewFragmentUUID).getTitle();
        }

        return "";
    }

    public void onPagePreloader(WebView view) {
        UUID currentWebViewFragmentUUID = get(view);

        if (mTabsMap.get(currentWebViewFragmentUUID) != null) {
            mTabsAdapter.notifyDataSetChanged();
        }

    }

    // restore icon from database
    public void onPageStarted(WebView view, String url) {
        // If the url has a stored record, its favicon, color, hash, title and url are copied into
        // the tab. Otherwise the default favicon resource is used with its own hash and color, and
        // the url doubles as the title. The stored hash lets onReceivedIcon skip an icon it
        // already has.
        UUID currentWebViewFragmentUUID = get(view);

        if (mTabsMap.get(currentWebViewFragmentUUID) != null) {

            // show favicon if it in database
            WebInfoTable webInfoTable = new WebInfoTable(context);
            // The table is opened and closed around this single lookup.
            webInfoTable.open();
            WebInfoTable.WebInfoItem item = webInfoTable.getByUrl(url);
            webInfoTable.close();

            if (item != null) {
                mTabsMap.get(currentWebViewFragmentUUID).setFavicon(item.getFavicon());
                mTabsMap.get(currentWebViewFragmentUUID).setColor(item.getColor());
                mTabsMap.get(currentWebViewFragmentUUID).setFaviconHash(item.getFaviconHash());
                mTabsMap.get(currentWebViewFragmentUUID).setTitle(item.getTitle());
                mTabsMap.get(currentWebViewFragmentUUID).setUrl(item.getUrl());
            } else {
                Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_favicon);
                int hashBmp = BitmapUtils.getBitmapHash(bmp);
                int color = BitmapUtils.getDominantColor(bmp);

                mTabsMap.get(currentWebViewFragmentUUID).setFavicon(bmp);
                mTabsMap.get(currentWebViewFragmentUUID).setColor(color);
                mTabsMap.get(currentWebViewFragmentUUID).setFaviconHash(hashBmp);
                mTabsMap.get(currentWebViewFragmentUUID).setTitle(url);
                mTabsMap.get(currentWebViewFragmentUUID).setUrl(url);
            }

            mTabsAdapter.notifyDataSetChanged();
        }
    }


    /**
     * WebViewClient.onPageFinished
     */
    public void onPageFinished(WebView view) {
        // The tab's url is replaced with the web view's current url once the page finishes.
        UUID currentWebViewFragmentUUID = get(view);

        if (mTabsMap.get(currentWebViewFragmentUUID) != null) {
            mTabsMap.get(currentWebViewFragmentUUID).setUrl(view.getUrl());
            mTabsAdapter.notifyDataSetChanged();
        }
    }

    public void dismiss(View view, int position) {
        mTouchListener.realDismiss(view, position, true);
    }

    /**
     * A position beyond the list is ignored. The id is read from mTabsItems before it is removed
     * from the list, because the history stack and TabManager both need that id. The web view is
     * first pointed at about:blank. Afterwards, if the history top differs from TabManager's last
     * shown tab, the host switches to it. If the list becomes empty a new tab is opened, so at
     * least one tab always remains.
     */
    public void removeTab(int int_position) {

        if (mTabsItems.size() > int_position) {
            WebViewFragment current_fragment = mTabsMap.get(mTabsItems.get(int_position)).fragment;

            if (current_fragment != null && current_fragment.mWebView != null) {
                current_fragment.mWebView.loadUrl("about:blank");
            }

            // Removes every occurrence of this id from history, not just the last one.
            mTabsHistoryStack.remove(mTabsItems.get(int_position));
            mTabManager.removeTab(mTabsItems.get(int_position));
            mTabsItems.remove(int_position);

            if (mTabsHistoryStack.getLast() != null) {
                if (mTabManager.mLastTab != mTabsMap.get(mTabsHistoryStack.getLast())) {
                    mTabHost.setCurrentTabByTag(mTabsHistoryStack.getLast().toString());
                    mTabsAdapter.setChecked(mTabsHistoryStack.getLast());
                    mDrawerRightList.smoothScrollToPosition(mTabsItems.indexOf(mTabsHistoryStack.getLast()));
                }
            }

            if (mTabsItems.size() == 0) {
                newTab();
            }

            mTabsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns true only when the drawer was open and is now being closed.
     */
    public boolean hideTabMenu() {

        boolean isOpened = mDrawerOuterLayout.isDrawerOpen(mDrawerRightContainer);

        if (isOpened) {
            mDrawerOuterLayout.closeDrawers();
        }

        return isOpened;
    }

    /**
     * TabManager.OnTabAddedListener
     */
    @Override
    public void onNewTab(UUID tagId, TabInfo info, UUID uuid) {
        // The new id is inserted at the given tab's index, just above it; with no tab or an
        // unknown one, it goes at the top. For example, [A,B,C] with uuid B becomes [A,new,B,C].
        int int_tabs = 0;
        // find position to add tab in tabhost
        if (uuid != null) {
            int_tabs = indexOf(uuid);
            if (int_tabs == -1) {
                int_tabs = 0;
            }
        }

        mTabsItems.add(int_tabs, tagId);
        mTabsAdapter.notifyDataSetChanged();
    }

    /**
     * LOCK_MODE_LOCKED_CLOSED keeps the drawer shut, and swiping cannot open it.
     */
    public void setEnabled(boolean enabled) {
        if (enabled) {
            mDrawerOuterLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            mDrawerOuterLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }


    /*
      Basic convert item position to view
      */
    public View getViewInPos(int item_position) {
        // Maps an adapter position to the row view on screen, or returns null if the row is off
        // screen. For example, with the first visible position at 5, no headers and 4 children,
        // the range is 5..8, so position 7 gives child 2.
        final int firstListItemPosition = mDrawerRightList.getFirstVisiblePosition() - mDrawerRightList.getHeaderViewsCount();
        final int lastListItemPosition = firstListItemPosition + mDrawerRightList.getChildCount() - 1;

        if (item_position < firstListItemPosition || item_position > lastListItemPosition) {
            return null;
        } else {
            final int childIndex = item_position - firstListItemPosition;
            return mDrawerRightList.getChildAt(childIndex);
        }
    }


    public void openDrawer() {
        mDrawerOuterLayout.openDrawer(Gravity.END);
    }
    public void closeDrawer() {
        mDrawerOuterLayout.closeDrawer(Gravity.END);
    }

    private class TabClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Tapping a row selects that tab and closes the drawer.
            setCurrentTab(position);
        }
    }

    /**
     * Receives the adapter position of the row whose close button was tapped.
     */
    public interface OnClickCloseButtonListener {
        void onClickCloseButton(int item_position);
    }
    /**
     * Receives the previous and new item counts. The previous count is -1 on the first report.
     */
    public interface OnSizeChangedListener {
        void onQuantityChanged(int oldSize, int newSize);
    }

}
