/*
 * Sends analytics events for widget install and delete through one tracker that initGA creates
 * from the fixed tracking id.
 */
package ru.pelraro.search.util;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Widget install and delete events for analytics; initGA must run before a send.
 */
public class Trackers {

    private static final String GA_TRACKING_ID = "UA-00000000-0";

    private Context context;
    private Tracker tracker;

    public Trackers(Context context) {
        this.context = context;
    }

    public void initGA() {
        // Each call makes a new tracker and replaces the old one; both send methods use whichever
        // was made last.
        tracker = GoogleAnalytics.getInstance(context).newTracker(GA_TRACKING_ID);
    }

    public void sendGAWidgetInstall() {
        tracker.send(new HitBuilders.EventBuilder("widget", "install").build());
    }

    public void sendGAWidgetDelete() {
        tracker.send(new HitBuilders.EventBuilder("widget", "delete").build());
    }
}
