/*
 * Robolectric tests of the favourites screens: the tile grid, the tile menu, the add and edit
 * screen, and the home-screen shortcut picker. setUp records two history visits, one with a solid
 * red favicon and one with none, then saves both as favourites with Red first. The grid therefore
 * lists Plain before Red. Assertions check both the views and the stored rows, the latter through
 * saved. settle and clickPopupItem are shared with HistoryActivityTest.
 */
package ru.pelraro.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.search.HistoryActivityTest.clickPopupItem;
import static ru.pelraro.search.HistoryActivityTest.settle;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.pelraro.search.db.webinfo.FavoritedTable;
import ru.pelraro.search.db.webinfo.HistoryTable;
import ru.pelraro.search.favorited.AddToFavoritedActivity;
import ru.pelraro.search.favorited.FavoritedActivity;
import ru.pelraro.search.shortcut.ShortcutActivity;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * Without this rule, the preference singletons bound to the previous test's application would
     * carry over into this test.
     */
    @Rule
    public final AppProcess process = new AppProcess();

    /**
     * The tile's url text drops the scheme and the www, giving "red.example/"; the domain letters
     * come from the remaining host, giving "RE".
     */
    private static final String RED = "http://www.red.example/";
    private static final String PLAIN = "http://plain.example/";

    @Before
    public void setUp() throws Exception {
        // A visited page with a red favicon and one without a favicon; both saved as favourites.
        Bitmap favicon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        // A bitmap of one solid colour makes the tile colour the test expects exactly Color.RED.
        favicon.eraseColor(Color.RED);
        visit(RED, "Red page", favicon);
        visit(PLAIN, "Plain page", null);
        // Put order matters: Plain is saved last, so it is the newest. It comes first in the grid
        // and sits at position 0 in the shortcut picker.
        FavoritedTable table = new FavoritedTable(RuntimeEnvironment.getApplication());
        table.put(RED, "Red");
        table.put(PLAIN, "Plain");
        table.close();
    }

    private static void visit(String url, String title, Bitmap favicon) {
        // Screens take a page's title and favicon from this history row. A URL never visited has
        // no row, which the add-screen test relies on for unknown.example.
        HistoryTable table = new HistoryTable(RuntimeEnvironment.getApplication());
        table.put(new HistoryTable.HistoryItem(title, favicon, 0, url, System.currentTimeMillis()));
        table.close();
    }

    /**
     * Reads the stored favourite straight from the database, so persistence is checked apart from
     * the views; returns null once the URL is no longer saved.
     */
    private static FavoritedTable.FavoritedItem saved(String url) {
        FavoritedTable table = new FavoritedTable(RuntimeEnvironment.getApplication());
        FavoritedTable.FavoritedItem item = table.getByUrl(url);
        table.close();
        return item;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void tilesShowColourAndDomainLettersAndATapReturnsTheUrl() {
        // setup() takes the activity through create, start and resume so the grid exists. Children
        // are read only after settle.
        FavoritedActivity activity = Robolectric.buildActivity(FavoritedActivity.class).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.grid_view);
        settle();

        // Newest favourite first.
        assertEquals("Plain", text(grid.getChildAt(0), R.id.title));
        View red = grid.getChildAt(1);
        assertEquals("Red", text(red, R.id.title));
        assertEquals("red.example/", text(red, R.id.url));
        assertEquals("RE", text(red, R.id.domain));
        // The tile wrapper's background is a ColorDrawable holding the favicon's colour.
        assertEquals(Color.RED, ((ColorDrawable) red.findViewById(R.id.favicon_wrapper).getBackground()).getColor());

        // A tap finishes the activity with RESULT_OK and puts the page URL under
        // FavoritedActivity.URL.
        grid.performItemClick(red, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(RED, shadowOf(activity).getResultIntent().getStringExtra(FavoritedActivity.URL));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tileMenuRemovesWithUndoAddsShortcutAndEditsAndClearEmpties() {
        FavoritedActivity activity = Robolectric.buildActivity(FavoritedActivity.class).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.grid_view);
        settle();

        // Row 0 is Plain. Removing it deletes the stored row at once, before undo is offered, and
        // shows the undo bar.
        grid.getChildAt(0).findViewById(R.id.context_menu_button).performClick();
        clickPopupItem(activity, R.id.remove);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Red", text(grid.getChildAt(0), R.id.title));
        assertNull(saved(PLAIN));
        View undo = activity.findViewById(R.id.undobar_button);
        assertEquals(activity.getString(R.string.removed_from_favorited), text(activity.getWindow().getDecorView(), R.id.undobar_message));
        assertTrue(undo.isShown());
        // Undo writes Plain back to the database; the grid count and the saved title are checked
        // after settle.
        undo.performClick();
        settle();
        assertEquals(2, grid.getAdapter().getCount());
        // Plain comes back in the row that showed Red: the default colour and no letters.
        assertEquals("", text(grid.getChildAt(0), R.id.domain));
        assertEquals(activity.getColor(R.color.favicon_default), ((ColorDrawable) grid.getChildAt(0).findViewById(R.id.favicon_wrapper).getBackground()).getColor());
        assertEquals("Plain", saved(PLAIN).getTitle());

        // After the undo Plain is first again, so row 1 is Red.
        grid.getChildAt(1).findViewById(R.id.context_menu_button).performClick();
        clickPopupItem(activity, R.id.add_shortcut);
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent install = broadcasts.get(broadcasts.size() - 1);
        // The shortcut is the last broadcast sent, a launcher install action. Its extras hold the
        // name, an icon and an intent for MainActivity with the page URL as data.
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("Red", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertNotNull(install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(MainActivity.class.getName(), shortcut.getComponent().getClassName());
        assertEquals(RED, shortcut.getDataString());

        // Edit opens the add screen in edit mode; its saved title reloads the grid.
        grid.getChildAt(1).findViewById(R.id.context_menu_button).performClick();
        clickPopupItem(activity, R.id.edit);
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AddToFavoritedActivity.class.getName(), edit.intent.getComponent().getClassName());
        // receiveResult below routes the edit result back through the request code recorded for
        // edit.intent.
        assertEquals(45, edit.requestCode);
        // The add screen is built from the same intent the tile menu started, so it sees the same
        // extras as in the app.
        AddToFavoritedActivity add = Robolectric.buildActivity(AddToFavoritedActivity.class, edit.intent).setup().get();
        EditText title = (EditText) add.findViewById(R.id.title);
        assertEquals("Red", title.getText().toString());
        // In edit mode the button shows the edit label instead of the add label.
        assertEquals(add.getString(R.string.edit_button_text), text(add.findViewById(R.id.add_button), R.id.text));
        title.setText("Crimson");
        add.findViewById(R.id.add_button).performClick();
        assertTrue(add.isFinishing());
        // Robolectric does not pass results between activities by itself, so the add screen's
        // result is handed back by hand.
        shadowOf(activity).receiveResult(edit.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        settle();
        assertEquals("Crimson", text(grid.getChildAt(1), R.id.title));

        // Clear sits in the settings popup and asks for confirmation. The positive button empties
        // the table, after which the empty grid is hidden.
        activity.findViewById(R.id.settings).performClick();
        settle();
        clickPopupItem(activity, R.id.clear);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(View.GONE, grid.getVisibility());
        assertNull(saved(RED));
    }

    @Test
    public void addScreenSavesAVisitedPageUnderItsTitleAndClosesForNoOrAnUnknownPage() {
        // A page visited but not yet saved; the add screen pre-fills its history title.
        visit("http://new.example/", "New page", null);
        AddToFavoritedActivity add = Robolectric.buildActivity(AddToFavoritedActivity.class,
                new Intent().putExtra(AddToFavoritedActivity.URL, "http://new.example/")).setup().get();
        assertEquals("New page", ((EditText) add.findViewById(R.id.title)).getText().toString());
        // When started with only a URL, the button shows the add label.
        assertEquals(add.getString(R.string.add_button_text), text(add.findViewById(R.id.add_button), R.id.text));
        add.findViewById(R.id.add_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals("New page", saved("http://new.example/").getTitle());

        // Without a URL, or with a URL that has no history row, the add screen finishes during
        // setup.
        assertTrue(Robolectric.buildActivity(AddToFavoritedActivity.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(AddToFavoritedActivity.class,
                new Intent().putExtra(AddToFavoritedActivity.URL, "http://unknown.example/")).setup().get().isFinishing());
    }

    @Test
    public void shortcutPickerReturnsTheFavouritesShortcutWithFaviconIconOrTheDefaultOne() {
        // ACTION_CREATE_SHORTCUT asks the picker for a shortcut, which it returns through its
        // result intent rather than a broadcast.
        Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        ShortcutActivity picker = Robolectric.buildActivity(ShortcutActivity.class, create).setup().get();
        GridView grid = (GridView) picker.findViewById(R.id.grid_view);
        // Clicks by position alone, with no view; position 1 is Red, the older favourite.
        grid.performItemClick(null, 1, 1);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(MainActivity.class.getName(), shortcut.getComponent().getClassName());
        assertEquals(RED, shortcut.getDataString());
        assertEquals("Red", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // Red has a favicon, so its icon is sent as a bitmap.
        assertTrue(result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON) instanceof Bitmap);

        picker = Robolectric.buildActivity(ShortcutActivity.class, create).setup().get();
        ((GridView) picker.findViewById(R.id.grid_view)).performItemClick(null, 0, 0);
        result = shadowOf(picker).getResultIntent();
        assertEquals("Plain", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // Plain has no favicon, so no bitmap is sent and the icon falls back to the shortcut_icon
        // resource, named by its resource name.
        assertNull(result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
        Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals(picker.getResources().getResourceName(R.drawable.shortcut_icon), icon.resourceName);

        // More favourites than fit: a page scrolled up from the bottom takes Red's row for a
        // favourite without a favicon, which then shows no icon.
        FavoritedTable table = new FavoritedTable(RuntimeEnvironment.getApplication());
        // Twenty more favourites, all without favicons, make the list longer than the screen, so
        // tile views get reused.
        for (int i = 0; i < 20; i++) {
            visit("http://p" + i + ".example/", "Page " + i, null);
            table.put("http://p" + i + ".example/", "Page " + i);
        }
        table.close();
        grid = (GridView) Robolectric.buildActivity(ShortcutActivity.class, create).setup().get().findViewById(R.id.grid_view);
        // Position 21 is the last of the 22 favourites, which is Red, so its tile is on screen
        // before the scroll.
        grid.setSelection(21);
        settle();
        // A negative amount scrolls toward the top, here one pixel short of the grid height, so
        // Red's view is rebound to a newer favourite.
        grid.scrollListBy(1 - grid.getHeight());
        settle();
        // Every visible tile is now a favourite without a favicon, so none may keep a drawable
        // left over from Red.
        for (int i = 0; i < grid.getChildCount(); i++) {
            assertNull(((ImageView) grid.getChildAt(i).findViewById(R.id.favicon)).getDrawable());
        }
    }
}
