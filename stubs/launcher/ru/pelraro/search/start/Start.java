package ru.pelraro.search.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import ru.pelraro.search.MainActivity;
import ru.pelraro.search.R;
import ru.pelraro.search.tabs.TabInfo;

/**
 * The start of the app on this machine, where Android's host is Robolectric: a stand-in for the
 * device's launcher and its web renderer. It builds MainActivity from the launcher intent, or from a
 * VIEW intent for -Dstart.url=ADDRESS, or from the widget's news intent for -Dstart.query=TEXT,
 * completes each page load the app asks for, lets the loopers run and prints what the screen shows.
 * Run, with the stand-ins up: mvn -q test -Dtest=Start [-Dstart.url=...|-Dstart.query=...]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Builds MainActivity from intent as the launcher does; the renderer's part is that every page
     * load a tab's WebView is asked for completes (page events come through the main looper).
     */
    public static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        controller.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                shadowOf((WebView) v.findViewById(R.id.webArea)).performSuccessfulPageLoadClientCallbacks();
            }
        }, false);
        return controller.start().postCreate(null).resume().visible();
    }

    /**
     * The renderer's part of a tab's WebView, where Robolectric's WebView answers with empty values
     * (set in robolectric.properties): it takes the focus as a view does, and tells the page a
     * long-pressed node's address, which here is the hit test's.
     */
    @Implements(WebView.class)
    public static class Renderer extends ShadowWebView {
        @RealObject
        private WebView web;

        @Implementation
        protected boolean requestFocus(int direction, Rect previouslyFocusedRect) {
            return web.new PrivateAccess().super_requestFocus(direction, previouslyFocusedRect);
        }

        @Implementation
        protected void requestFocusNodeHref(Message hrefMsg) {
            hrefMsg.getData().putString("url", getHitTestResult().getExtra());
            hrefMsg.sendToTarget();
        }
    }

    /**
     * Runs the main looper, where background work posts its results, until done or 10 s pass.
     */
    public static void runUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The display's part: draws the window frame by frame for the given time, which moves the
     * drawers' slide on.
     */
    public static void frames(Activity activity, long millis) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (long time = 0; time < millis; time += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (System.getProperty("start.url") != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("start.url")));
        } else if (System.getProperty("start.query") != null) {
            intent = new Intent().putExtra("query", System.getProperty("start.query"));
        }
        final MainActivity activity = launch(intent).get();
        // The home screen has loaded its news when its loading view is gone.
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.loading) == null;
            }
        });

        System.out.println("Address bar: " + ((EditText) activity.findViewById(R.id.addressBar)).getText());
        System.out.println("Tabs (" + activity.tabs.getCount() + "):");
        for (UUID uuid : activity.tabs.mTabsItems) {
            TabInfo tab = activity.tabs.get(uuid);
            System.out.println((tab == activity.tabs.getCurrentTab() ? "  * " : "    ") + tab.getTitle() + "  <" + tab.getUrl() + ">");
        }
        boolean homeShown = activity.findViewById(R.id.homeScroll).getVisibility() == View.VISIBLE;
        System.out.println("Home screen: " + (homeShown ? "shown" : "hidden"));
        printTexts((ViewGroup) activity.findViewById(R.id.home));
        System.out.println("Current tab: " + activity.tabs.getCurrentTab().fragment.mWebView.getUrl());
    }

    private static void printTexts(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                System.out.println("  " + ((TextView) child).getText());
            } else if (child instanceof ViewGroup) {
                printTexts((ViewGroup) child);
            }
        }
    }
}
