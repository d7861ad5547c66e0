package ru.pelraro.search.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.pelraro.search.MainActivity;
import ru.pelraro.search.R;
import ru.pelraro.search.tabs.TabInfo;

/**
 * The start of the app on this machine, where Android's host is Robolectric: a stand-in for the
 * device's launcher and its web renderer. It builds MainActivity from the launcher intent, or from a
 * VIEW intent for -Dstart.url=ADDRESS, or from the widget's news intent for -Dstart.query=TEXT,
 * completes each page load the app asks for, lets the loopers run and prints what the screen shows.
 * Run (stand-ins up): mvn -q test -Dtest=Start [-Dstart.url=...|-Dstart.query=...]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (System.getProperty("start.url") != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("start.url")));
        } else if (System.getProperty("start.query") != null) {
            intent = new Intent().putExtra("query", System.getProperty("start.query"));
        }

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        MainActivity activity = controller.get();
        // The renderer's part: every page load the app asks for completes.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                shadowOf((WebView) v.findViewById(R.id.webArea)).performSuccessfulPageLoadClientCallbacks();
            }
        }, false);
        controller.start().postCreate(null).resume().visible();

        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        System.out.println("Address bar: " + ((EditText) activity.findViewById(R.id.addressBar)).getText());
        System.out.println("Tabs (" + activity.tabs.getCount() + "):");
        for (java.util.UUID uuid : activity.tabs.mTabsItems) {
            TabInfo tab = activity.tabs.get(uuid);
            System.out.println((tab == activity.tabs.getCurrentTab() ? "  * " : "    ") + tab.getTitle() + "  <" + tab.getUrl() + ">");
        }
        View home = activity.findViewById(R.id.homeScroll);
        System.out.println("Home screen: " + (home.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        printTexts((ViewGroup) activity.findViewById(R.id.home), "  ");
        System.out.println("Current tab: " + activity.tabs.getCurrentTab().fragment.mWebView.getUrl());

        controller.pause().stop().destroy();
    }

    private static void printTexts(ViewGroup group, String indent) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().length() > 0) {
                System.out.println(indent + ((TextView) child).getText());
            } else if (child instanceof ViewGroup) {
                printTexts((ViewGroup) child, indent);
            }
        }
    }
}
