/*
 * Sends report requests end to end: each test gets a Page, signs it in against the shared server
 * process, and reads the server's answer from the resolved data. Each test uses its own city. The
 * server keeps its points across tests and merges a report only into a point of the same city, so
 * one test's points never absorb another's reports.
 */
package ru.bratalio.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // Does nothing if the process started by another class is still alive.
        Community.start();
    }

    /** A report call as the page makes it: at a fixed spot in the city, or an answer when city is null. */
    private static JSObject report(String path, String city, String markerId) {
        // initData is empty and requestId is new on every call. A city also adds the same fixed
        // coordinates each time, so two reports in one city fall on the same spot.
        JSObject body = new JSObject().put("initData", "").put("requestId", UUID.randomUUID().toString());
        if (city != null)
            body.put("city", city).put("lat", 55.75).put("lng", 37.62);
        if (markerId != null)
            body.put("markerId", markerId);
        return Page.action("report").put("report", new JSObject().put("path", path).put("body", body));
    }

    private static JSObject data(Page page, JSObject call) throws Exception {
        return page.call("request", call).getJSObject("data");
    }

    private static Page signedIn() throws Exception {
        Page page = new Page();
        Community.signIn(page);
        return page;
    }

    @Test
    public void createsAPointAndMergesANearbyReport() throws Exception {
        Page page = signedIn();
        JSObject created = data(page, report("/api/community-reports", "kazan", null));
        assertEquals("created", created.getString("action"));
        JSObject point = created.getJSObject("point");
        assertEquals(created.getString("id"), point.getString("id"));
        assertEquals("community", point.getString("source"));
        assertEquals(55.75, point.getDouble("lat"), 0);
        assertEquals(150, point.getDouble("radius"), 0);
        // This report is 0 m from the first, well inside the 150 m radius, so the server merges it
        // and answers confirmed with the first point's id.
        JSObject merged = data(page, report("/api/community-reports", "kazan", null));
        assertTrue(merged.getBoolean("merged"));
        assertEquals("confirmed", merged.getString("action"));
        assertEquals(created.getString("id"), merged.getString("id"));
    }

    @Test
    public void answersAnExternalMarker() throws Exception {
        Page page = signedIn();
        // observe creates the external point the first time it sees it.
        JSObject seen = data(page, report("/api/community-reports/observe", "perm", "external:7"));
        assertEquals("confirmed", seen.getString("action"));
        assertEquals("external:7", seen.getJSObject("point").getString("id"));
        // Negative votes are kept per session, so this session's one vote counts once and a second
        // session is needed to hide the point.
        JSObject gone = data(page, report("/api/community-reports/dismiss", "perm", "external:7"));
        assertEquals("absent", gone.getString("action"));
        assertEquals(1, gone.getInt("negativeCount"));
        assertEquals(2, gone.getInt("requiredNegativeCount"));
        assertFalse(gone.getBoolean("hidden"));
    }

    @Test
    public void answersACommunityPoint() throws Exception {
        Page page = signedIn();
        // Ids have the form koshey:N, so dropping the first seven characters leaves N.
        String number = data(page, report("/api/community-reports", "tver", null)).getString("id").substring(7);
        // With no city, the body holds only initData and requestId. The colon is sent plain here
        // and percent-encoded below, and both forms are accepted.
        JSObject confirmed = data(page, report("/api/community-reports/koshey:" + number + "/confirm", null, null));
        assertEquals("confirmed", confirmed.getString("action"));
        assertEquals("lastUserConfirmedAt", confirmed.getJSObject("point").getString("timeBasis"));
        JSObject absent = data(page, report("/api/community-reports/koshey%3A" + number + "/absent", null, null));
        assertEquals("absent", absent.getString("action"));
        assertEquals(1, absent.getInt("negativeCount"));
    }

    @Test
    public void cancelsARunningRequestAndRefusesACancelledId() throws Exception {
        Page page = new Page();
        JSObject restore = Page.action("restore");
        JSObject cancel = new JSObject().put("operationId", restore.getString("operationId"));
        // While the server is paused the request gets no reply, so only the cancel can end it.
        Community.signal("STOP");
        try {
            AtomicReference<JSObject> running = page.send("request", restore);
            // About a hundred looper passes give the plug-in time to start the request before it
            // is cancelled.
            for (int wait = 0; wait < 100; wait++)
                Page.idle();
            assertTrue(page.call("cancel", cancel).getBoolean("cancelled"));
            long cancelled = System.currentTimeMillis();
            // The running call must be rejected within 5 s of the cancel instead of waiting on the
            // network.
            assertEquals("native_access_unavailable", Page.await(running).getString("code"));
            assertTrue(System.currentTimeMillis() - cancelled < 5_000);
        } finally {
            // Resuming in finally keeps a failed assertion from leaving the shared server paused
            // for later tests.
            Community.signal("CONT");
        }
        // An id that is cancelled before any request uses it is refused when that request arrives
        // later.
        JSObject early = Page.action("restore");
        page.call("cancel", new JSObject().put("operationId", early.getString("operationId")));
        assertEquals("native_access_unavailable", page.call("request", early).getString("code"));
    }

    @Test
    public void refusesReportsWithoutSessionOrTooFast() throws Exception {
        Page page = new Page();
        // Without a session the server answers 401. The call still resolves, carrying the status
        // and data, rather than rejecting.
        JSObject refused = page.call("request", report("/api/community-reports", "omsk", null));
        assertEquals(401, refused.getInt("status"));
        assertEquals("authentication_required", refused.getJSObject("data").getString("code"));
        assertEquals("Не удалось завершить запрос. Подтверди Telegram и повтори.", refused.getJSObject("data").getString("error"));
        Community.signIn(page);
        // Ten reports within a minute are allowed: the first creates the omsk point and the other
        // nine merge into it.
        for (int count = 0; count < 10; count++)
            assertEquals(200, page.call("request", report("/api/community-reports", "omsk", null)).getInt("status"));
        // The eleventh, within 60 s of the first, finds ten entries in the session's window and
        // gets 429.
        JSObject limited = page.call("request", report("/api/community-reports", "omsk", null));
        assertEquals(429, limited.getInt("status"));
        assertEquals("Слишком много запросов. Попробуй немного позже.", limited.getJSObject("data").getString("error"));
    }
}
