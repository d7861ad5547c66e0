/*
 * Loads the search verticals, each a display name and a search value, from the vertical_search XML
 * resource once at construction. It shows them as tabs over a ViewPager whose pages are blank
 * placeholder views. updateViews must run first to bind the pager and tab strip, because
 * showVerticalSearchView and hideVerticalSearchView use them without null checks. When a tab is
 * picked, the current vertical is updated through setSearchVertical and then
 * VerticalSearchListener is notified. The position field links the index stored at show time with
 * the page-change callback.
 */
package ru.pelraro.search.vertical;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

import ru.pelraro.search.R;
import ru.pelraro.search.util.ResourceUtil;
import ru.pelraro.search.util.ThisApplication;

public class VerticalSearch {
    public static final String NAVIGATION_APPS = "mapps_app";
    public static final String NAVIGATION_NEWS = "mnews_app";
    public static final String NAVIGATION_VIDEO = "mvideo_app";            // Video
    public static final String NAVIGATION_IMAGES = "mimages_app";
    public static final String NAVIGATION_ANSWER = "manswer_app";         // Answer
    public static final String NAVIGATION_SEARCH = "msearch_app";        // Normal search

    private static final String ITEM_XML_TAG = "item";
    private static final String PREF_XML_ATTR = "pref";


    private Context mContext;

    private VerticalSearchPagerAdapter mAdapter;
    private ViewPager mPager;
    private PagerSlidingTabStrip mTabs;

    private ArrayList<Item> mItems;

    /**
     * Starts as msearch_app; if the XML has no item with that value, getIndexForCurrentSearchValue
     * returns -1.
     */
    private String currentSearchVertical = NAVIGATION_SEARCH;
    private VerticalSearchListener mListener;

    /**
     * The Activity is stored as a Context and cast back to Activity in updateViews. The item list
     * is read here once and is not reloaded.
     */
    public VerticalSearch(Activity activity, VerticalSearchListener listener) {
        mContext = activity;
        mItems = loadVerticalXml();
        mAdapter = new VerticalSearchPagerAdapter();
        mListener = listener;
    }

    public String getSearchVertical() {
        return currentSearchVertical;
    }

    private int getIndexForCurrentSearchValue() {
        for (Item item : mItems) {
            if (item.getVerticalSearchValue().equals(currentSearchVertical)) {
                // Item does not override equals, so indexOf finds this same object by identity and
                // returns the first match's index.
                return mItems.indexOf(item);
            }
        }
        return -1;
    }

    public void setSearchVertical(String searchVertical) {
        currentSearchVertical = searchVertical;
        // When the pager exists and is visible, the view is refreshed, which moves the stored
        // position to the new index and installs a fresh listener. Otherwise only the value is
        // recorded.
        if (mPager != null && mPager.getVisibility() == View.VISIBLE) {
            showVerticalSearchView();
        }
    }

    /*
     * Bind pager and tabs and apply their colors
     */
    public void updateViews() {
        mPager = (ViewPager) ((Activity) mContext).findViewById(R.id.pager);
        // The adapter is set before setViewPager because the tab strip takes its tab titles from
        // the pager's adapter.
        mPager.setAdapter(mAdapter);
        mTabs = (PagerSlidingTabStrip) ((Activity) mContext).findViewById(R.id.vertical_search_tab_pager);
        mTabs.setViewPager(mPager);
        mTabs.setIndicatorColor(mContext.getResources().getColor(R.color.current_vertical_underline));
        mTabs.setDividerColor(mContext.getResources().getColor(R.color.vertical_search_divider));
        mTabs.setBackgroundColor(Color.WHITE);
    }

    public void showVerticalSearchView() {
        mTabs.setVisibility(View.VISIBLE);

        position = getIndexForCurrentSearchValue();
        mPager.setCurrentItem(position);
        // A new listener replaces the old one on every call.
        mTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int scrolledPosition, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The parameter shadows the field, hence the qualified access. Selecting the page
                // already stored at show time does nothing.
                if (VerticalSearch.this.position != position) {
                    setSearchVertical(mItems.get(position).getVerticalSearchValue());
                    // Call listener
                    if (mListener != null) {
                        mListener.onVerticalChanged();

                        // Redraw tabs on pre-Honeycomb devices
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            mTabs.invalidate();
                            mTabs.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
    }

    public void hideVerticalSearchView() {
        mTabs.setVisibility(View.GONE);
    }

    private ArrayList<Item> loadVerticalXml() {
        ArrayList<Item> items = new ArrayList<>();
        items.clear();
        try {
            boolean done = false;

            String name = null;
            String pref = null;

            XmlResourceParser parser = ThisApplication.context.getResources().getXml(R.xml.vertical_search);

            // Pull-parser loop: each event is handled and then next() advances. Each item is built
            // from its pref attribute, taken at the start tag, and the last text seen, and is
            // committed at the end tag. Both values pass through ResourceUtil.getStringResource.
            while (!done) {
                int eventType = parser.getEventType();

                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        done = true;
                        break;
                    case XmlPullParser.START_TAG:
                        String tagName = parser.getName();

                        if (tagName.equals(ITEM_XML_TAG)) {
                            pref = ResourceUtil.getStringResource(mContext, parser.getAttributeValue(null, PREF_XML_ATTR));
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals(ITEM_XML_TAG)) {
                            // Add to array new item
                            items.add(new Item(name, pref));
                            // Reset
                            name = null;
                            pref = null;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // Get data text
                        name = ResourceUtil.getStringResource(mContext, parser.getText());
                        break;
                }
                parser.next();
            }
            parser.close();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return items;
    }

    /**
     * Index of the current vertical at the last showVerticalSearchView call; -1 before the first
     * call or when no item matches.
     */
    int position = -1;

    // ViewPager adapter
    public class VerticalSearchPagerAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return false;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mItems.get(position).getVerticalName();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is an empty View; the pager exists only to drive tab selection.
            View v = new View(mContext);
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeViewAt(0);
        }
    }

    /**
     * text becomes the tab title through getPageTitle; pref is the value stored as the current
     * vertical.
     */
    public class Item {
        private String text;
        private String pref;

        public Item(String text, String pref) {
            this.text = text;
            this.pref = pref;
        }

        public String getVerticalName() {
            return text;
        }

        public String getVerticalSearchValue() {
            return pref;
        }
    }

    /**
     * Called after the current vertical has been updated, so getSearchVertical inside the callback
     * returns the new value.
     */
    public interface VerticalSearchListener {
        public void onVerticalChanged();
    }
}
