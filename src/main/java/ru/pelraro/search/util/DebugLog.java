package ru.pelraro.search.util;

import android.util.Log;

import ru.pelraro.search.BuildConfig;

/**
 * Logs only in debug builds; release builds print nothing.
 */
public class DebugLog {

    public static void log(String tag, String text) {
        if (BuildConfig.PROJECT_DEBUG || BuildConfig.DEBUG) {
            Log.d(tag, text);
        }
    }
}
