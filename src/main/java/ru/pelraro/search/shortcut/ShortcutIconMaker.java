/*
 * Composes a home-screen shortcut bitmap sized to the launcher icon size: a colour band behind a
 * mask drawable, with the favicon scaled down and drawn on top.
 */
package ru.pelraro.search.shortcut;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;

import ru.pelraro.search.R;
import ru.pelraro.search.util.ThisApplication;

public class ShortcutIconMaker {

    /**
     * Uses the launcher's large icon size from API 11 on; below that it uses the app icon
     * dimension, truncated to whole pixels.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static int launcherLargeIconSize() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return ((ActivityManager) ThisApplication.context.getSystemService(Context.ACTIVITY_SERVICE)).getLauncherLargeIconSize();
        }
        return (int) ThisApplication.context.getResources().getDimension(android.R.dimen.app_icon_size);
    }

    public static Bitmap getShortcutIcon(int color, Bitmap favicon) {

        int shortcutSize = launcherLargeIconSize();

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap bitmap = Bitmap.createBitmap(shortcutSize, shortcutSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Bitmap mask = BitmapFactory.decodeResource(ThisApplication.context.getResources(), R.drawable.shortcut_mask);

        // Centres the mask using integer division before the float conversion. For example, a
        // 192-pixel canvas and a 144-pixel mask give offsets of 24.
        float maskLeft = (bitmap.getWidth() - mask.getWidth()) / 2;
        float maskTop = (bitmap.getHeight() - mask.getHeight()) / 2;

        paint.setColor(color);
        // The band spans the middle half of the mask's width and its full height, 60 to 132 across
        // in that example, and is drawn before the mask so the mask covers it.
        canvas.drawRect(maskLeft + mask.getWidth() / 4, maskTop, maskLeft + mask.getWidth() * 3 / 4, maskTop + mask.getHeight(), paint);

        canvas.drawBitmap(mask, maskLeft, maskTop, paint);

        Bitmap scaledFaviconBitmap = Bitmap.createScaledBitmap(favicon, mask.getWidth() / 3, mask.getHeight() / 3, false);

        float faviconLeft = maskLeft + (mask.getWidth() - scaledFaviconBitmap.getWidth()) / 2;
        // The favicon, a third of the mask size (48 there), is centred horizontally at 72 but
        // placed a third of the way into the free height: 24 + 96/3 = 56.
        float faviconTop = maskTop + (mask.getHeight() - scaledFaviconBitmap.getHeight()) / 3;

        canvas.drawBitmap(scaledFaviconBitmap, faviconLeft, faviconTop, paint);

        return bitmap;
    }
}
