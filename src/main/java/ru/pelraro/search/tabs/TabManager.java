package ru.pelraro.search.tabs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import ru.pelraro.search.WebViewFragment;

/**
 * Keeps one WebViewFragment per tab in the TabHost, each under the tag uuid.toString(), and shows
 * the selected tab's fragment in the container. The other fragments stay added but not shown, so
 * their pages live on. A fragment is added when its tab is first selected, at once, so its WebView
 * is ready when the selection returns (once the activity has started).
 */
public class TabManager implements TabHost.OnTabChangeListener {

    public interface OnTabAddedListener {
        void onNewTab(UUID uuid, TabInfo info, UUID parent);
    }

    public interface OnTabChangedListener {
        void onTabChanged(TabInfo info);
    }

    private final FragmentActivity mActivity;
    private final TabHost mTabHost;
    private final int mContainerId;
    private final LinkedHashMap<UUID, TabInfo> mTabs;
    private OnTabAddedListener mOnTabAddedListener;
    private OnTabChangedListener mOnTabChangedListener;
    public TabInfo mLastTab;

    /**
     * The TabHost needs content for each tab; the fragments live in the container instead.
     */
    static class DummyTabFactory implements TabHost.TabContentFactory {
        private final Context mContext;

        public DummyTabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            return new View(mContext);
        }
    }

    public TabManager(FragmentActivity activity, TabHost tabHost, int containerId, LinkedHashMap<UUID, TabInfo> tabs) {
        mActivity = activity;
        mTabHost = tabHost;
        mContainerId = containerId;
        mTabs = tabs;
        mTabHost.setOnTabChangedListener(this);

        // Views of fragments added before the activity started are made later; only the shown
        // tab's view stays visible.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                v.setVisibility(mLastTab != null && mLastTab.fragment == f ? View.VISIBLE : View.GONE);
            }
        }, false);
    }

    public void setOnTabAddedListener(OnTabAddedListener listener) {
        mOnTabAddedListener = listener;
    }

    public void setOnTabChangedListener(OnTabChangedListener listener) {
        mOnTabChangedListener = listener;
    }

    /**
     * url is the address the new tab opens; null opens the home page.
     */
    public void addTab(UUID uuid, TabInfo info, UUID parent, String url) {
        info.setUrl(url);
        info.fragment = new WebViewFragment();
        info.fragment.tabInfo = info;
        mTabs.put(uuid, info);

        String tag = uuid.toString();
        mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(tag).setContent(new DummyTabFactory(mActivity)));

        if (mOnTabAddedListener != null) {
            mOnTabAddedListener.onNewTab(uuid, info, parent);
        }
    }

    public void addTabs(LinkedHashMap<UUID, TabInfo> tabs) {
        for (Map.Entry<UUID, TabInfo> entry : tabs.entrySet()) {
            addTab(entry.getKey(), entry.getValue(), null, entry.getValue().getUrl());
        }
    }

    public void removeTab(UUID uuid) {
        TabInfo info = mTabs.remove(uuid);
        if (info == null) {
            return;
        }
        if (info.fragment.isAdded()) {
            mActivity.getSupportFragmentManager().beginTransaction().remove(info.fragment).commitNowAllowingStateLoss();
        }
        if (mLastTab == info) {
            mLastTab = null;
        }
    }

    @Override
    public void onTabChanged(String tag) {
        TabInfo newTab = mTabs.get(UUID.fromString(tag));
        if (newTab == null || newTab == mLastTab) {
            return;
        }

        if (mLastTab != null && mLastTab.fragment.getView() != null) {
            mLastTab.fragment.getView().setVisibility(View.GONE);
        }
        mLastTab = newTab;

        if (!newTab.fragment.isAdded()) {
            mActivity.getSupportFragmentManager().beginTransaction().add(mContainerId, newTab.fragment, tag).commitNowAllowingStateLoss();
        } else if (newTab.fragment.getView() != null) {
            newTab.fragment.getView().setVisibility(View.VISIBLE);
        }

        if (mOnTabChangedListener != null) {
            mOnTabChangedListener.onTabChanged(newTab);
        }
    }
}
