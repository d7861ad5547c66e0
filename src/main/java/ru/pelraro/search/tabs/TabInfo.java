package ru.pelraro.search.tabs;

import ru.pelraro.search.WebViewFragment;
import ru.pelraro.search.db.webinfo.TabsTable;

/**
 * One open tab: what TabsTable saves of it, plus the fragment that shows it.
 */
public class TabInfo extends TabsTable.TabInfoItem {
    public WebViewFragment fragment;
}
