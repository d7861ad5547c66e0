/*
 * Turns a Calendar month into its name from the months string array, and a timestamp into "today"
 * or "yesterday". Both read resources through the static application context.
 */
package ru.pelraro.search.util;

import java.util.Calendar;

import ru.pelraro.search.R;

public class DateUtils {

    /**
     * Month name for a Calendar.MONTH value, where 0 is January.
     */
    public static String getMonth(int month) {
        return ThisApplication.context.getResources().getStringArray(R.array.months)[month];
    }

    /**
     * "Today" or "yesterday" by local calendar day, otherwise "".
     */
    public static String getRelative(long time) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        Calendar now = Calendar.getInstance();
        if (isSameDay(day, now))
            return ThisApplication.context.getResources().getString(R.string.today);
        // Stepping back one day also crosses a year end: January 1 becomes December 31 of the year
        // before. That is why isSameDay compares the year as well as the day of year.
        now.add(Calendar.DAY_OF_YEAR, -1);
        if (isSameDay(day, now))
            return ThisApplication.context.getResources().getString(R.string.yesterday);
        return "";
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
