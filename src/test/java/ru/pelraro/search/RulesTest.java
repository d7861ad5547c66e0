/*
 * Checks helper rules in isolation. There is no AppProcess rule here and nothing is launched. Each
 * test passes hand-built input to static utilities and compares the result with fixed values.
 */
package ru.pelraro.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.search.util.BitmapUtils;
import ru.pelraro.search.util.DateUtils;
import ru.pelraro.search.util.ResourceUtil;
import ru.pelraro.search.util.Telemetry;
import ru.pelraro.search.vertical.VerticalSearch;

/**
 * The rules the jobs rest on: statistics cookies, favicon colours, history dates and the menu and
 * vertical resources.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void cookieValueIsFoundByExactName() {
        assertEquals("XYZ", Telemetry.getCookieValue("a=1; mrcu=XYZ", "mrcu"));
        // "xmrcu=1" must not match even though the name ends in "mrcu", and a separator without a
        // space still splits.
        assertEquals("2", Telemetry.getCookieValue("xmrcu=1;mrcu=2", "mrcu"));
        assertNull(Telemetry.getCookieValue("a=1; vid=2", "mrcu"));
        // A null cookie string gives null, the same as a missing name.
        assertNull(Telemetry.getCookieValue(null, "mrcu"));
    }

    @Test
    public void dominantColourIsWhatMostPixelsShowAndWhiteGivesWayToAColourThatShows() {
        // 4x4 is 16 pixels; after two are set to blue, 14 red remain, so red dominates.
        Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        icon.setPixel(0, 0, Color.BLUE);
        icon.setPixel(1, 0, Color.BLUE);
        assertEquals(Color.RED, BitmapUtils.getDominantColor(icon));
        // The dominant colour of a null bitmap serves as the fallback; white and the near-white
        // 0xFFF8F8F8 both give way to it, while red is kept.
        assertEquals(BitmapUtils.getDominantColor(null), BitmapUtils.excludeWhiteFromDominant(Color.WHITE));
        assertEquals(BitmapUtils.getDominantColor(null), BitmapUtils.excludeWhiteFromDominant(0xFFF8F8F8));
        assertEquals(Color.RED, BitmapUtils.excludeWhiteFromDominant(Color.RED));

        // A mutable copy has the same pixels and so the same hash; changing one pixel changes the
        // hash.
        Bitmap same = icon.copy(Bitmap.Config.ARGB_8888, true);
        assertEquals(BitmapUtils.getBitmapHash(icon), BitmapUtils.getBitmapHash(same));
        same.setPixel(3, 3, Color.GREEN);
        assertNotEquals(BitmapUtils.getBitmapHash(icon), BitmapUtils.getBitmapHash(same));
    }

    @Test
    public void relativeDayIsTodayYesterdayOrNothingByCalendarDay() {
        java.util.Calendar midnight = java.util.Calendar.getInstance();
        // Milliseconds are not reset, so start lies within one second after midnight; minus 1000
        // ms still falls on the day before.
        midnight.set(java.util.Calendar.HOUR_OF_DAY, 0);
        midnight.set(java.util.Calendar.MINUTE, 0);
        midnight.set(java.util.Calendar.SECOND, 0);
        long start = midnight.getTimeInMillis();
        assertEquals("Today", DateUtils.getRelative(start + 1000));
        assertEquals("Yesterday", DateUtils.getRelative(start - 1000));
        // 25 hours before midnight lands two calendar days back, which gets an empty string.
        assertEquals("", DateUtils.getRelative(start - 25 * 3600 * 1000L));
        assertEquals("December", DateUtils.getMonth(java.util.Calendar.DECEMBER));
    }

    @Test
    public void menuTextsResolveWhileVerticalNamesStayAsTheyAre() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        assertEquals("Share", ResourceUtil.getStringResource(context, "@string/menu_share"));
        // Both "@string/name" and "@" followed by the numeric id resolve to the same text.
        assertEquals("Share", ResourceUtil.getStringResource(context, "@" + R.string.menu_share));
        assertEquals(VerticalSearch.NAVIGATION_IMAGES, ResourceUtil.getStringResource(context, VerticalSearch.NAVIGATION_IMAGES));
        // Without "@" the vertical name comes back unchanged; with the "@string/" prefix it
        // resolves to a string resource.
        assertEquals("mimages", ResourceUtil.getStringResource(context, "@string/" + VerticalSearch.NAVIGATION_IMAGES));
    }
}
