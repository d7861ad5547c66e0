/*
 * Reads the current display width in pixels from an activity's resources and returns it as an
 * immutable ScreenSize; the height is not kept.
 */
package ru.pelraro.search.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ScreenUtils {

    public static ScreenSize getSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return new ScreenSize(metrics.widthPixels);
    }

    public static class ScreenSize {
        private final int widthInPx;

        private ScreenSize(int widthInPx) {
            this.widthInPx = widthInPx;
        }

        public int getWidthInPx() {
            return widthInPx;
        }
    }
}
