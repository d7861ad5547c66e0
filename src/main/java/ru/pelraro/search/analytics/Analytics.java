package ru.pelraro.search.analytics;

import com.my.tracker.MyTracker;

import java.util.Map;

public class Analytics {

    /**
     * params may be null for an event without parameters.
     */
    public static void trackToMyTracker(String event, Map<String, String> params) {
        MyTracker.trackEvent(event, params);
    }
}
