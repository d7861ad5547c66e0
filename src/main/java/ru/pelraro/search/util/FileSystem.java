package ru.pelraro.search.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * News pictures, kept in the app's private files dir under names starting with PREFIX.
 */
public class FileSystem {

    private static final String PREFIX = "news_";

    /**
     * Downloads the picture at the given URL and returns the stored file name, or null on failure.
     */
    public static String save(Context context, String image) {
        // The same URL always maps to the same name.
        String name = PREFIX + MailRuUtils.digest_hex(image) + ".png";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(image).openConnection();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                connection.disconnect();
            }
            return name;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Null when name is null or the file is missing.
     */
    public static Bitmap getBitmap(Context context, String name) {
        if (name == null)
            return null;
        File file = new File(context.getFilesDir(), name);
        if (!file.exists())
            return null;
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public static void removeAll(Context context) {
        File[] files = context.getFilesDir().listFiles();
        if (files == null)
            return;
        for (File file : files) {
            if (file.getName().startsWith(PREFIX)) {
                file.delete();
            }
        }
    }
}
