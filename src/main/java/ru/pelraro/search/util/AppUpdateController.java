package ru.pelraro.search.util;

import android.content.Context;

import ru.pelraro.search.tabs.TabsHistoryStack;

/**
 * Hooks called by WebInfoDbOpenHelper. The tab history stack lives in preferences while the tabs
 * live in the database, so a database that is new or rebuilt must not be paired with an old stack.
 */
public class AppUpdateController {

    public static void onCreateDb(Context context) {
        resetTabsHistory();
    }

    public static void onUpdateDb(Context context) {
        resetTabsHistory();
    }

    public static void onOpenDb(Context context) {
        // An ordinary open changes no rows, so the saved stack still matches.
    }

    /**
     * An empty stack saves size 0, so the next restore reads no stale entries.
     */
    private static void resetTabsHistory() {
        new TabsHistoryStack().saveToPrefs();
    }
}
