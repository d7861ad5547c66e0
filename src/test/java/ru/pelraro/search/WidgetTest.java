/*
 * Robolectric tests of the home-screen news widgets: adding them, setting the colour, resizing,
 * removing them, and what their taps open in MainActivity. Each test adds a widget through the
 * shadow AppWidgetManager with add, which also waits for the background news load, so the rows are
 * there before any view is read. Saved widget settings are read back through a new
 * WidgetSettingsTable for the same widget id. The AppProcess rule resets process-wide static state
 * before each test and waits for background tasks after it, so no test sees another's singletons
 * or late callbacks.
 */
package ru.pelraro.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPendingIntent;

import ru.pelraro.search.db.MailRuBrowserSharedPreferences;
import ru.pelraro.search.db.widget.WidgetSettingsTable;
import ru.pelraro.search.start.Start;
import ru.pelraro.search.util.UrlUtils;
import ru.pelraro.search.widget.LargeWidgetProvider;
import ru.pelraro.search.widget.MediumWidgetProvider;
import ru.pelraro.search.widget.WidgetConfigure;

/**
 * Registers SystemPendingIntent for every test in the class, so all PendingIntent.getActivity
 * calls made by widget code go through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.SystemPendingIntent.class)
public class WidgetTest {

    @Rule
    public final AppProcess process = new AppProcess();

    /**
     * The system keeps a copy of the intent a PendingIntent is made from, so the app may go on
     * changing its Intent object; Robolectric keeps the object itself.
     */
    @Implements(PendingIntent.class)
    public static class SystemPendingIntent extends ShadowPendingIntent {
        @Implementation
        protected static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags) {
            // Each PendingIntent gets its own copy of the Intent. If the caller later changes and
            // reuses the same object, intents already handed out keep the extras they were made
            // with, as they would on a device.
            return ShadowPendingIntent.getActivity(context, requestCode, new Intent(intent), flags);
        }
    }

    private final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * Stands in for the launcher that hosts the widgets; it creates them, holds their views and
     * finds their providers by id.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));

    /** The host adds the widget: the provider's update loads the news feed in the background. */
    private int add(Class<? extends MediumWidgetProvider> provider) throws Exception {
        int id = widgets.createWidget(provider, R.layout.widget);
        // The update starts the feed download on AsyncTask.SERIAL_EXECUTOR; drain returns only
        // after that queue has passed its marker.
        AppProcess.drain();
        Start.runUntil(() -> true);
        return id;
    }

    /** The host reports the widget's minimum height in dp. */
    private void reportHeight(int id, int height) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
        // Calls the provider's onReceive directly rather than broadcasting, so the new settings
        // and views exist as soon as this returns.
        widgets.getAppWidgetProviderFor(id).onReceive(ctx, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
    }

    private ViewGroup rows(int id) {
        // The container that holds one child view per news row.
        return (ViewGroup) widgets.getViewFor(id).findViewById(R.id.news);
    }

    @Test
    public void configuringNewWidgetStoresColourAndDrawsIt() throws Exception {
        int id = add(MediumWidgetProvider.class);
        Activity configure = Robolectric.buildActivity(WidgetConfigure.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        ListView list = (ListView) configure.findViewById(R.id.listView);
        // Chooses the colour at list position 1; the test expects it to save as "#99FFFFFF".
        list.performItemClick(list.getChildAt(1), 1, 1);
        ViewGroup root = (ViewGroup) list.getParent();
        // The last child of the list's parent is the save button.
        root.getChildAt(root.getChildCount() - 1).performClick();

        assertEquals("#99FFFFFF", new WidgetSettingsTable(id, ctx).getColor());
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertEquals(id, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(configure.isFinishing());
        // The install event is seen through the log lines tagged GoogleAnalytics.
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").toString().contains("action=install"));

        View widget = widgets.getViewFor(id);
        // The saved string "#99FFFFFF" is drawn as the ARGB int 0x99FFFFFF.
        assertEquals(0x99FFFFFF, ((ColorDrawable) widget.findViewById(R.id.wrapperWidget).getBackground()).getColor());
        assertEquals(R.drawable.voice_icon_dark, shadowOf(((ImageView) widget.findViewById(R.id.speakBtn)).getDrawable()).getCreatedFromResId());
        // No height has been reported yet, so the medium widget keeps its news area invisible.
        assertEquals(View.INVISIBLE, rows(id).getVisibility());

        // Opened again and saved without a tap, the widget keeps its colour.
        configure = Robolectric.buildActivity(WidgetConfigure.class, configure.getIntent()).setup().get();
        root = (ViewGroup) configure.findViewById(R.id.listView).getParent();
        root.getChildAt(root.getChildCount() - 1).performClick();
        assertEquals("#99FFFFFF", new WidgetSettingsTable(id, ctx).getColor());
    }

    @Test
    public void resizingSetsNewsRowsAndLargeWidgetShowsTwo() throws Exception {
        int id = add(MediumWidgetProvider.class);
        int[] heights = {150, 200, 100};
        // Paired with heights: 150 dp gives 1 row, 200 dp gives 2 and 100 dp gives 0. The heights
        // rise and then fall, so the rows must be rebuilt when they shrink as well as when they
        // grow.
        int[] expected = {1, 2, 0};
        for (int i = 0; i < heights.length; i++) {
            reportHeight(id, heights[i]);
            assertEquals(expected[i], (int) new WidgetSettingsTable(id, ctx).getNews());
            assertEquals(expected[i], rows(id).getChildCount());
        }

        // The launcher that reports resizes by its own broadcast, in cells: 2 rows give one news row.
        ctx.sendBroadcast(new Intent("com.sec.android.widgetapp.APPWIDGET_RESIZE")
                .putExtra("widgetId", id).putExtra("widgetspanx", 4).putExtra("widgetspany", 2));
        // The broadcast is delivered through the main looper, so it is run before the settings are
        // read.
        Start.runUntil(() -> true);
        assertEquals(1, (int) new WidgetSettingsTable(id, ctx).getNews());
        assertEquals(1, rows(id).getChildCount());
        assertEquals(View.VISIBLE, rows(id).getVisibility());
        ViewGroup row = (ViewGroup) rows(id).getChildAt(0);
        // Each news row has three children; the headline is in the first one's news_text.
        assertEquals(3, row.getChildCount());
        assertEquals("Thousands run the city marathon in record heat", ((TextView) row.getChildAt(0).findViewById(R.id.news_text)).getText().toString());

        int large = add(LargeWidgetProvider.class);
        // A large widget shows two rows as soon as it is added, with no height reported yet.
        assertEquals(2, rows(large).getChildCount());
        assertEquals(2, (int) new WidgetSettingsTable(large, ctx).getNews());
        // The host reports its size: at first the minimum height widget_large.xml declares, in dp.
        XmlResourceParser xml = ctx.getResources().getXml(R.xml.widget_large);
        // Skips to the first start tag, the root element whose attributes declare minHeight.
        while (xml.next() != XmlResourceParser.START_TAG) {
        }
        TypedArray declared = ctx.obtainStyledAttributes(Xml.asAttributeSet(xml), new int[]{android.R.attr.minHeight});
        // getDimension returns pixels, so dividing by density and rounding gives dp back; for
        // example 220 px at density 2.0 gives 110 dp.
        reportHeight(large, Math.round(declared.getDimension(0, 0) / ctx.getResources().getDisplayMetrics().density));
        // Reporting exactly the declared minimum must not drop the large widget below two rows.
        assertEquals(2, (int) new WidgetSettingsTable(large, ctx).getNews());
        assertEquals(2, rows(large).getChildCount());
    }

    @Test
    public void removingWidgetDropsItsSettingsAndReportsIt() throws Exception {
        int id = add(MediumWidgetProvider.class);
        new WidgetSettingsTable(id, ctx).setColor("#99000000");
        widgets.getAppWidgetProviderFor(id).onReceive(ctx, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));

        // After deletion a new read gives "#99004479", not the "#99000000" set before, because the
        // widget's stored settings are gone.
        assertEquals("#99004479", new WidgetSettingsTable(id, ctx).getColor());
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").toString().contains("action=delete"));
    }

    @Test
    public void widgetTapsOpenAppThatFocusesBarListensOrSearchesNews() throws Exception {
        int id = add(LargeWidgetProvider.class);
        View widget = widgets.getViewFor(id);
        widget.findViewById(R.id.query).performClick();
        Intent text = shadowOf(ctx).getNextStartedActivity();
        widget.findViewById(R.id.speakBtn).performClick();
        Intent speak = shadowOf(ctx).getNextStartedActivity();
        ((ViewGroup) rows(id).getChildAt(0)).getChildAt(1).performClick();
        // getNextStartedActivity takes intents in the order they were started, so each one is read
        // straight after its click.
        Intent news = shadowOf(ctx).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), text.getComponent().getClassName());
        assertEquals("TEXT_SEARCH", text.getStringExtra("element"));
        assertEquals("SPEAK_SEARCH", speak.getStringExtra("element"));
        // The news row's click carries its headline's search text as the query extra.
        assertEquals("weather weekend forecast", news.getStringExtra("query"));

        MailRuBrowserSharedPreferences.getInstance().putShownHelp(true);
        ActivityController<MainActivity> controller = Start.launch(text);
        MainActivity activity = controller.get();
        assertTrue(activity.findViewById(R.id.addressBar).isFocused());

        // No recognizer on the device: its store page.
        controller.newIntent(speak);
        // With no speech recognizer installed, the voice tap opens the store page for one instead.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(UrlUtils.MARKET_VOICE_SEARCH, store.getDataString());

        ComponentName recognizer = new ComponentName("com.example.voice", "com.example.voice.Recognize");
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(recognizer);
        IntentFilter filter = new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Implicit activity intents resolve only to filters that include CATEGORY_DEFAULT, so the
        // fake recognizer needs it.
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(recognizer, filter);
        controller.newIntent(speak);
        Intent listen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listen.getAction());
        // Of the two returned results only the first, "kittens", becomes the search.
        shadowOf(activity).receiveResult(listen, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("kittens", "mittens"))));
        assertEquals("https://go.pelraro.ru/msearch?android=1&nwapp=1&gp=700005&q=kittens", web(activity).getUrl());

        controller.newIntent(news);
        // The news query's spaces are sent as %20 in the search URL.
        assertEquals("https://go.pelraro.ru/msearch?android=1&nwapp=1&gp=700005&q=weather%20weekend%20forecast", web(activity).getUrl());
    }

    private static WebView web(MainActivity activity) {
        // The WebView of the tab currently selected in the activity's tab manager.
        return activity.tabs.getCurrentTab().fragment.mWebView;
    }
}
