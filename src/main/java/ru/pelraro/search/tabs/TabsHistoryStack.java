/*
 * Holds tab ids in the order they were selected, and the last entry is the current tab. It is
 * saved to shared preferences as two long values per entry plus a count. Removing an id deletes
 * all of its copies and then merges neighbours that became equal.
 */
package ru.pelraro.search.tabs;

import java.util.ArrayList;
import java.util.UUID;

import ru.pelraro.search.db.MailRuBrowserSharedPreferences;
import ru.pelraro.search.util.DebugLog;

/**
 * Class represents history of tabs.
 */

public class TabsHistoryStack extends ArrayList<UUID> {

    private static final String valName = "tabsHistoryStack";

    /**
     * Builds the preference key for one half of one entry, for example "tabsHistoryStack 0 MOST".
     */
    private String mask(String root, int tag, SignificantBits bits) {
        return root + " " + tag + " " + bits;
    }

    public void saveToPrefs() {
        saveToPrefs(valName);
    }

    /**
     * All entries and the count are written in one edit. The count is stored under valName +
     * "size". Restore reads only up to that count, so extra keys left by a longer earlier save are
     * ignored.
     */
    public void saveToPrefs(String valName) {
        MailRuBrowserSharedPreferences prefs = MailRuBrowserSharedPreferences.getInstance();
        prefs.startEdit();
        for (int i = 0; i < super.size(); i++) {
            prefs.putLongWithoutCommit(mask(valName, i, SignificantBits.MOST), super.get(i).getMostSignificantBits());
            prefs.putLongWithoutCommit(mask(valName, i, SignificantBits.LEAST), super.get(i).getLeastSignificantBits());
            DebugLog.log("SAVERESTORE", "saved to " + mask(valName, i, SignificantBits.MOST) + " and " + mask(valName, i, SignificantBits.LEAST) + "=" + super.get(i));
        }
        prefs.putIntWithoutCommit(valName + "size", super.size());
        prefs.finishEdit();
    }

    public void restoreFromPrefs() {
        restoreFromPrefs(valName);
    }

    public void restoreFromPrefs(String valName) {
        MailRuBrowserSharedPreferences prefs = MailRuBrowserSharedPreferences.getInstance();

        int size = prefs.getInt(valName + "size", 0);
        for (int i = 0; i < size; i++) {
            Long mostSig = prefs.getLong(mask(valName, i, SignificantBits.MOST), 0L);
            Long leastSig = prefs.getLong(mask(valName, i, SignificantBits.LEAST), 0L);
            // An entry is skipped if either half reads as 0, which is also the value used when a
            // key is missing. Restored entries are added after whatever the list already holds.
            if (mostSig != 0 && leastSig != 0) {
                super.add(new UUID(mostSig, leastSig));
                DebugLog.log("SAVERESTORE", "restored from " + mask(valName, i, SignificantBits.MOST)+ " and " + mask(valName, i, SignificantBits.LEAST) + "=" + get(size()-1));
            }
        }
    }

    /**
     * The loop repeats until no copy of uuid is left.
     */
    public void remove(UUID uuid) {
        while (super.remove(uuid));
        // Removal can bring equal ids next to each other. For example, [A,B,A] minus B gives
        // [A,A], which deleteRepeated reduces to [A].
        deleteRepeated();
    }

    /**
     * Returns null instead of throwing when the list is empty.
     */
    public UUID getLast() {
        return super.size() > 0 ? super.get(super.size() - 1) : null;
    }

    private void deleteRepeated() {
        for (int i = 0; i < size() - 1; i++) {
            while (i + 1 < size() && get(i).equals(get(i + 1))) {
                remove(i + 1);
            }
        }
    }
    private enum SignificantBits {
        MOST, LEAST
    }
}
