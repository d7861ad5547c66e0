/*
 * Checks push registration and the display of push messages. The token upload is traced through
 * the log in RUN: posted collects each logged body line as JSON. The preferences hold the token,
 * the app version last posted and the sent flag, and the tests poll these with Start.runUntil.
 * Each new Notification starts the registration flow again, so calling it twice tests the
 * once-per-version rule. push delivers a receive broadcast, runs the started service by hand and
 * returns the notification that service posted.
 */
package ru.pelraro.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.search.db.MailRuBrowserSharedPreferences;
import ru.pelraro.search.notification.GcmIntentService;
import ru.pelraro.search.notification.Notification;
import ru.pelraro.search.start.Start;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule
    public final AppProcess process = new AppProcess();

    /** The stand-ins' log lies beside the truststore the test JVM is given. */
    static final Path RUN = Paths.get(System.getProperty("javax.net.ssl.trustStore")).getParent();

    private final Application app = RuntimeEnvironment.getApplication();

    private static MailRuBrowserSharedPreferences prefs() {
        return MailRuBrowserSharedPreferences.getInstance();
    }

    /** The settings the push stand-in received for token. */
    private static List<JSONObject> posted(String token) throws Exception {
        List<JSONObject> bodies = new ArrayList<JSONObject>();
        // The log is shared by every test, so only body lines holding this token count;
        // substring(8) drops the eight-character "  body: " prefix so the rest parses as JSON.
        for (String line : Files.readAllLines(RUN.resolve("servers.log"))) {
            if (line.startsWith("  body: ") && line.contains(token)) {
                bodies.add(new JSONObject(line.substring(8)));
            }
        }
        return bodies;
    }

    @Test
    public void startRegistersAndPostsTokenOncePerAppVersion() throws Exception {
        new Notification();
        // Polls until the sent flag is set, so the log is not read before the upload has happened.
        Start.runUntil(() -> prefs().isSendMailRu());
        String token = prefs().getRegId();
        // 41 is the versionCode the package reports before the test raises it.
        assertEquals(41, prefs().getAppVersion());
        List<JSONObject> bodies = posted(token);
        assertEquals(1, bodies.size());
        JSONObject settings = bodies.get(0).getJSONObject("settings");
        assertEquals(token, bodies.get(0).getString("token"));
        assertEquals("41", settings.getJSONObject("client").getString("version"));
        assertEquals(TimeZone.getDefault().getID(), settings.getString("client_time_zone"));

        // Same version: a second start must not post again, so the count stays at 1 after
        // draining.
        new Notification();
        AppProcess.drain();
        assertEquals(1, posted(token).size());

        // An update of the app posts again, with the new version.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 42;
        new Notification();
        Start.runUntil(() -> posted(token).size() == 2);
        assertEquals("42", posted(token).get(1).getJSONObject("settings").getJSONObject("client").getString("version"));
        AppProcess.drain();
        // The stored version is read only after drain, once the queued upload has finished and the
        // preference reads 42.
        assertEquals(42, prefs().getAppVersion());
    }

    @Test
    public void tokenWhoseUploadFailedAfterUpdateIsPostedNextStart() throws Exception {
        new Notification();
        Start.runUntil(() -> prefs().isSendMailRu());
        String token = prefs().getRegId();

        // The app is updated while the push server can't be reached.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 42;
        SSLSocketFactory https = SSLSocketFactory.getSocketFactory();
        // A verifier that throws on every host makes each HTTPS request through the shared factory
        // fail, as if the server were unreachable.
        https.setHostnameVerifier(new AbstractVerifier() {
            public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
                throw new SSLException("offline");
            }
        });
        try {
            new Notification();
            AppProcess.drain(); // the registration, which queues the upload
            // The second drain runs the queued upload, which fails.
            AppProcess.drain();
        } finally {
            // Restored in finally because the factory is shared and later requests would otherwise
            // keep failing.
            https.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        }
        // Only the post from the first start is logged; the failed upload added nothing.
        assertEquals(1, posted(token).size());

        new Notification();
        AppProcess.drain();
        // The next start finds the token not yet posted for version 42 and posts it.
        assertEquals(2, posted(token).size());
    }

    /** The system delivers a push message; the host then runs the service it starts. */
    private android.app.Notification push(String url, String icon) throws Exception {
        // The category carries the package name, which a push broadcast aimed at this app carries.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("url", url).putExtra("text", "Big news today");
        if (icon != null) {
            message.putExtra("icon", icon);
        }
        app.sendOrderedBroadcast(message, null);
        // A condition that is already true lets the queued work run so the receiver can start its
        // service.
        Start.runUntil(() -> true);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the notification from any earlier call, so the wait below can only end on this
        // message's notification.
        manager.cancelAll();
        // The service is built with the intent the receiver started and given one start command
        // with startId 1.
        Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
        Start.runUntil(() -> shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID) != null);
        return shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID);
    }

    @Test
    public void pushMessageShowsNotificationOpeningItsAddressOrStore() throws Exception {
        android.app.Notification shown = push("http://news.example/story", "http://feed.example/img/7.png");
        assertEquals("Big news today", shown.extras.getString(android.app.Notification.EXTRA_TEXT));
        // An icon address gives a large icon; the null icon below gives none.
        assertNotNull(shown.getLargeIcon());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("http://news.example/story", open.getDataString());

        // Without a picture the message still shows; a store address opens the store.
        shown = push("market://details?id=com.example.app", null);
        assertNull(shown.getLargeIcon());
        open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // No component: the intent is implicit, so the market address is handled by whatever
        // activity the system resolves it to.
        assertNull(open.getComponent());
        assertEquals("market://details?id=com.example.app", open.getDataString());
        // Masks the flags to check for FLAG_ACTIVITY_NEW_TASK among any others that are set.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
