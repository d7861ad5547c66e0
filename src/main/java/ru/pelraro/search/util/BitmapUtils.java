package ru.pelraro.search.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Favicon helpers: decoding stored blobs, hashing and picking a tab colour.
 */
public class BitmapUtils {

    /**
     * Neutral grey used when a favicon gives no colour, or gives one that would vanish on white.
     */
    public static final int DEFAULT_COLOR = 0xFF9E9E9E;

    // Pixels more transparent than this do not count towards the dominant colour.
    private static final int MIN_ALPHA = 0x80;
    // A colour with every channel at least this high counts as white.
    private static final int NEAR_WHITE = 0xF0;

    /**
     * Null for null, empty or undecodable bytes.
     */
    public static Bitmap decodeByteArray(byte[] data) {
        if (data == null || data.length == 0)
            return null;
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Equal images give equal hashes; null gives 0.
     */
    public static int getBitmapHash(Bitmap bitmap) {
        if (bitmap == null)
            return 0;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        return 31 * (31 * width + height) + Arrays.hashCode(getPixels(bitmap));
    }

    /**
     * The most frequent opaque-enough pixel colour, made fully opaque. DEFAULT_COLOR for null or a
     * fully transparent bitmap.
     */
    public static int getDominantColor(Bitmap bitmap) {
        if (bitmap == null)
            return DEFAULT_COLOR;

        Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
        int dominant = DEFAULT_COLOR;
        int dominantCount = 0;
        for (int pixel : getPixels(bitmap)) {
            if (Color.alpha(pixel) < MIN_ALPHA)
                continue;
            int color = pixel | 0xFF000000;
            Integer count = counts.get(color);
            count = (count == null) ? 1 : count + 1;
            counts.put(color, count);
            if (count > dominantCount) {
                dominantCount = count;
                dominant = color;
            }
        }
        return dominant;
    }

    /**
     * White or near-white colours are replaced with DEFAULT_COLOR so that they show on a white
     * screen; other colours come back unchanged.
     */
    public static int excludeWhiteFromDominant(int color) {
        if (Color.red(color) >= NEAR_WHITE && Color.green(color) >= NEAR_WHITE && Color.blue(color) >= NEAR_WHITE)
            return DEFAULT_COLOR;
        return color;
    }

    private static int[] getPixels(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }
}
