package ru.pelraro.search;

import android.os.AsyncTask;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import ru.pelraro.search.analytics.GPController;
import ru.pelraro.search.db.MailRuBrowserSharedPreferences;
import ru.pelraro.search.mrb.MrbSharedPreferences;
import ru.pelraro.search.start.Start;

/**
 * Robolectric gives each test a new application but keeps the classes loaded; this drops what the
 * app keeps in static fields for the life of its process, as a new process would.
 */
public final class AppProcess {

    public static void renew() throws Exception {
        set(MailRuBrowserSharedPreferences.class, "instance", null);
        set(MrbSharedPreferences.class, "instance", null);
        set(AdmanSingleton.class, "mInstance", null);
        ((List<?>) field(GPController.class, "waiting").get(null)).clear();
    }

    /**
     * Lets the background tasks a test started finish, so that none runs into the next test.
     */
    public static void drain() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        Start.runUntil(() -> done.getCount() == 0);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }
}
