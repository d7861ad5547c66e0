/*
 * Builds two secondary activities directly with Robolectric instead of through Start, checks what
 * setup shows, and checks that one click ends each of them.
 */
package ru.pelraro.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Rule
    public final AppProcess process = new AppProcess();

    @Test
    public void aboutShowsVersionAndThisYearAndSupportButtonReturnsOk() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String copyright = ((TextView) about.findViewById(R.id.copyright)).getText().toString();
        // The text must contain version 2.41 and the current year, so the year is computed at run
        // time rather than fixed.
        assertTrue(copyright, copyright.contains("2.41"));
        assertTrue(copyright, copyright.contains("© " + Calendar.getInstance().get(Calendar.YEAR)));

        about.findViewById(R.id.open_support_link).performClick();
        // The support button must set RESULT_OK before finishing.
        assertEquals(Activity.RESULT_OK, shadowOf(about).getResultCode());
        assertTrue(about.isFinishing());
    }

    @Test
    public void moreAppsWithNoAdHidesLoadingAndWallAndTitleTapCloses() {
        MoreMailRuActivity more = Robolectric.buildActivity(MoreMailRuActivity.class).setup().get();
        // With no ad to show, setup hides both the loading view and the wall.
        assertEquals(View.GONE, more.findViewById(R.id.loading).getVisibility());
        assertEquals(View.GONE, more.findViewById(R.id.wall_container).getVisibility());
        assertFalse(more.isFinishing());

        more.findViewById(R.id.actionbar_clickable).performClick();
        assertTrue(more.isFinishing());
    }
}
