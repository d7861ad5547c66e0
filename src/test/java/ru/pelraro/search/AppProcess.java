package ru.pelraro.search;

import android.os.AsyncTask;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;

import ru.pelraro.search.analytics.GPController;
import ru.pelraro.search.db.MailRuBrowserSharedPreferences;
import ru.pelraro.search.mrb.MrbSharedPreferences;
import ru.pelraro.search.start.Start;

/**
 * Robolectric gives each test a new application but keeps the classes loaded. Before a test this
 * drops what the app keeps in static fields for the life of its process, as a new process would;
 * after it, it lets the test's background tasks finish so that none runs into the next test.
 */
public final class AppProcess extends ExternalResource {

    @Override
    protected void before() throws Exception {
        set(MailRuBrowserSharedPreferences.class, "instance", null);
        set(MrbSharedPreferences.class, "instance", null);
        set(AdmanSingleton.class, "mInstance", null);
        ((List<?>) field(GPController.class, "waiting").get(null)).clear();
    }

    @Override
    protected void after() {
        try {
            // A task that starts another while it runs (the push registration starts its upload)
            // queues it behind the first drain's marker.
            drain();
            drain();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper until the background tasks started so far have finished.
     */
    public static void drain() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        Start.runUntil(() -> done.getCount() == 0);
    }

    /**
     * Waits, without running the main looper, until the background tasks started so far have
     * finished; what they post to the main thread is not delivered yet.
     */
    public static void awaitTasks() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("background tasks still running");
        }
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }
}
