// Stand-in for the tracker SDK's event entry point: logs each event with its parameters.
package com.my.tracker;

import android.util.Log;

import java.util.Map;

public class MyTracker {

    public static void trackEvent(String name, Map<String, String> params) {
        Log.i("MyTracker", "event " + name + " " + params);
    }
}
