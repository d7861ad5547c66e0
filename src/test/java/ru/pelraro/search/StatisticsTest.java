/*
 * Checks how statistics pings wait for the install referrer. installReferrer broadcasts the
 * referrer the way the store does. waiting parses the queue of unsent URLs kept in
 * MrbSharedPreferences. received reads the stats log beside PushTest.RUN and keeps only lines that
 * carry this device's GUID. Ping intents started by Mrb.init are fed one by one into a single
 * MrbService controller, with rising startIds.
 */
package ru.pelraro.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import ru.pelraro.search.db.MailRuBrowserSharedPreferences;
import ru.pelraro.search.mrb.Mrb;
import ru.pelraro.search.mrb.MrbService;
import ru.pelraro.search.mrb.MrbSharedPreferences;
import ru.pelraro.search.start.Start;
import ru.pelraro.search.util.MailRuUtils;
import ru.pelraro.search.util.UrlUtils;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    @Rule
    public final AppProcess process = new AppProcess();

    private final Application app = RuntimeEnvironment.getApplication();

    private static MrbSharedPreferences mrb() {
        return MrbSharedPreferences.getInstance();
    }

    private void installReferrer(String referrer) throws Exception {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        Start.runUntil(() -> true);
    }

    /** The pings of this device the stats stand-in received. */
    private List<String> received() throws Exception {
        String guid = "GUID=" + MailRuUtils.getDeviceId(app);
        List<String> lines = new ArrayList<String>();
        Path log = PushTest.RUN.resolve("stats.log");
        // When the log does not exist yet, the loop runs over the still-empty result list, so
        // nothing is returned.
        for (String line : Files.exists(log) ? Files.readAllLines(log) : lines) {
            if (line.contains(guid)) {
                lines.add(line);
            }
        }
        return lines;
    }

    private List<String> waiting() throws Exception {
        List<String> urls = new ArrayList<String>();
        // The queue is stored as JSON with a "sendUrl" array; a null value means nothing is
        // queued.
        if (mrb().getOldSendUrl() != null) {
            JSONArray array = new JSONObject(mrb().getOldSendUrl()).getJSONArray("sendUrl");
            for (int i = 0; i < array.length(); i++) {
                urls.add(array.getString(i));
            }
        }
        return urls;
    }

    @Test
    public void installReferrerIsHandedToTrackersAndSentAsGp() throws Exception {
        installReferrer("700123");

        assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").toString().contains("install referrer: 700123"));
        assertTrue(ShadowLog.getLogsForTag("MyTracker").toString().contains("install referrer: 700123"));
        assertEquals("700123", MailRuBrowserSharedPreferences.getInstance().getGP());
        // The stored referrer is also put into search URLs as the gp parameter.
        assertTrue(UrlUtils.getSearchUrl("msearch", "cats").contains("&gp=700123&"));
    }

    @Test
    public void pingsWaitForReferrerThenGoOutAndInstallIsSentOnce() throws Exception {
        // On a first run init starts two services in this order: the start ping, then the install
        // ping.
        Mrb.init(app, "search_app", "start");
        Intent start = shadowOf(app).getNextStartedService();
        Intent install = shadowOf(app).getNextStartedService();
        assertTrue(start.getStringExtra("url").contains("type=start"));
        assertTrue(install.getStringExtra("url").contains("type=install"));
        ServiceController<MrbService> service = Robolectric.buildService(MrbService.class, start).create().startCommand(0, 1);
        service.withIntent(install).startCommand(0, 2);

        // Without a partner asset the partner step records its failure and ends.
        Start.runUntil(() -> mrb().isUploadedPartner());
        assertTrue(mrb().isTermParseFailed());
        // Both pings wait in the queue because no referrer is known yet, and their URLs still hold
        // the $__REF placeholder.
        assertEquals(2, waiting().size());
        assertTrue(waiting().get(0).contains("rfr=$__REF"));
        assertTrue(received().isEmpty());

        // A second start before the referrer queues the same install ping and keeps the mark.
        Mrb.init(app, "search_app", "first_search");
        // The second init again queues an event ping and the install ping; they run with startIds
        // 3 and 4.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 4);
        assertTrue(mrb().isTermParseFailed());

        installReferrer("700123");
        // Three pings arrive once the referrer is known: start, first_search and a single install.
        Start.runUntil(() -> received().size() == 3 && !mrb().isFirstStart());
        String sent = received().toString();
        assertTrue(sent, sent.contains("type=first_search") && sent.contains("type=start"));
        // Splitting on "type=install" yields one more part than there are occurrences.
        assertEquals(sent, 1, sent.split("type=install").length - 1);
        assertTrue(sent, sent.contains("term_parse_failed=1"));
        assertFalse(sent, sent.contains("$__REF"));
        for (String line : received()) {
            // Every ping sent has its placeholder replaced by the referrer.
            assertTrue(line, line.contains("rfr=700123"));
        }
        Start.runUntil(() -> waiting().isEmpty());

        // The next start sends only its start ping.
        Mrb.init(app, "search_app", "start");
        assertTrue(shadowOf(app).getNextStartedService().getStringExtra("url").contains("type=start"));
        // null means init started no other service.
        assertNull(shadowOf(app).getNextStartedService());

        // A ping the server can't be reached for is kept for later.
        service.get().send("http://unreachable.example/mobile_update/1/version.txt?type=start");
        Start.runUntil(() -> waiting().contains("http://unreachable.example/mobile_update/1/version.txt?type=start"));
    }
}
