package com.evrovan.plus.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evrovan.app.stats.Received;
import com.evrovan.base.BaseActivity;
import com.evrovan.plus.model.Envelope;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PlusReportTest {

    /**
     * Path the session envelopes are posted to; the counts, waits and filters below all key on it.
     */
    private static final String SESSION = "/api/v1/session";

    /**
     * The application Robolectric set up for the running test, handed to SessionTracker and
     * SessionSender.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // An activity another test left resumed in this JVM would make the next resume out of order.
        ReflectionHelpers.setStaticField(SessionTracker.class, "resumeTime", 0L);
    }

    @Test
    public void aResumedActivityStartsASessionThatReachesTheServer() throws Exception {
        // Index of the first session request this test may look at.
        int from = Received.count(SESSION);
        // setup() runs create, start and resume, so the resume is what should start the session.
        Robolectric.buildActivity(BaseActivity.class).setup();
        // Waits for a later session request whose body holds a type 0 envelope, which opens a
        // session.
        StandInServer.Request request = Received.await(SESSION, from, r -> r.body.contains("\"type\":0"));
        // The request carries the device id from ReportManager and a non-empty token as
        // parameters.
        assertEquals(ReportManager.getUdid(), request.params.get("udId"));
        assertTrue(!request.params.get("token").isEmpty());
    }

    @Test
    public void aPauseLongerThanTheTimeoutEndsTheSession() throws Exception {
        int from = Received.count(SESSION);
        SessionTracker tracker = SessionTracker.getInstance(app);
        // The filter on ts >= t0 below keeps only this test's envelopes, not those sent by real
        // resumes stamped with the current time.
        long t0 = System.currentTimeMillis() + 86400000L; // apart from sessions of real time
        // Trace: resume at t0 opens a session; the 10 s gap to +20000 keeps it open; the 35 s gap
        // from +25000 to +60000 ends it and opens another, so the test expects the timeout between
        // 10 s and 35 s.
        tracker.onResume(app, t0);
        tracker.onPause(app, t0 + 10000);
        tracker.onResume(app, t0 + 20000); // back within the timeout: the same session
        tracker.onPause(app, t0 + 25000);
        tracker.onResume(app, t0 + 60000);

        List<JsonObject> envelopes = new ArrayList<>();
        // Envelopes may arrive over several requests, so the list is rebuilt from all of them
        // every 100 ms until three are found or 20 s pass.
        long end = System.currentTimeMillis() + 20000;
        while (envelopes.size() < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            envelopes.clear();
            List<StandInServer.Request> requests = StandInServer.received(SESSION);
            for (StandInServer.Request request : requests.subList(from, requests.size())) {
                // Each request body is a JSON array of envelopes.
                for (JsonElement element : JsonParser.parseString(request.body).getAsJsonArray()) {
                    if (element.getAsJsonObject().get("ts").getAsLong() >= t0) {
                        envelopes.add(element.getAsJsonObject());
                    }
                }
            }
        }
        assertEquals(3, envelopes.size());
        assertEquals(0, envelopes.get(0).get("type").getAsInt());
        // Type 1 ends the first session: start t0, duration 25000 from t0 to the last pause at t0
        // + 25000.
        JsonObject ended = envelopes.get(1);
        assertEquals(1, ended.get("type").getAsInt());
        assertEquals(t0, ended.getAsJsonObject("data").get("start").getAsLong());
        assertEquals(25000, ended.getAsJsonObject("data").get("duration").getAsLong());
        JsonObject started = envelopes.get(2);
        assertEquals(0, started.get("type").getAsInt());
        // The new session's interval is 35000, the gap from that pause to the resume at t0 +
        // 60000.
        assertEquals(35000, started.getAsJsonObject("data").get("interval").getAsLong());
        // Pauses after the last resume so the tracker is not left resumed.
        tracker.onPause(app, t0 + 61000);
    }

    @Test
    public void anExpiredTokenSignsInAgainAndAnUnknownDeviceSignsUpAgain() throws Exception {
        // Trace: empty credentials give one sign-up; the token "expired" gives one sign-in; the
        // udid "gone" gives a new sign-up.
        SessionSender sender = SessionSender.getSessionSender(app);
        ReportManager.udid = "";
        ReportManager.token = "";
        deliver(sender, "first", 1, 0);
        ReportManager.token = "expired";
        deliver(sender, "second", 0, 1);
        ReportManager.udid = "gone";
        deliver(sender, "third", 1, 0);
    }

    /** Sends one envelope and checks it was taken with the credentials that the expected sign-ups and sign-ins gave. */
    private static void deliver(SessionSender sender, String marker, int signUps, int signIns) throws Exception {
        // Counts taken before the send, so only the sign-ups and sign-ins this send causes are
        // compared.
        int up = Received.count("/api/v1/signup");
        int in = Received.count("/api/v1/signin");
        int from = Received.count(SESSION);
        // The marker string makes this envelope's request findable among the others.
        sender.add(new Envelope(10, System.currentTimeMillis(), "test", marker));
        sender.send();
        // Skips a request still sent with the stale udid or token; the test expects the server to
        // refuse those before the credentials are renewed.
        StandInServer.Request request = Received.await(SESSION, from, r -> r.body.contains(marker)
                && !r.params.get("udId").equals("gone") && !r.params.get("token").equals("expired"));
        assertEquals(signUps, Received.count("/api/v1/signup") - up);
        assertEquals(signIns, Received.count("/api/v1/signin") - in);
        // After the send ReportManager holds the renewed credentials, and the accepted request
        // must carry exactly those.
        assertEquals(ReportManager.udid, request.params.get("udId"));
        assertEquals(ReportManager.token, request.params.get("token"));
    }
}
