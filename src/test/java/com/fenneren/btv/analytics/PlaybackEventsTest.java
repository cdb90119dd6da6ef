package com.fenneren.btv.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.media.session.PlaybackStateCompat;
import com.fenneren.btv.AppDriver;
import com.fenneren.btv.StandInEnv;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.server.StandInServer;

/** The playback analytics the app records and sends to the stand-in server, from sign-in. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackEventsTest {
    /**
     * STREAM takes the stream name, e.g. "watch_program" gives
     * event_collector_btv_watch_program_production.
     */
    private static final String EMAIL = "dvr@example.com", STREAM = "event_collector_btv_%s_production";
    private static StandInServer server;

    @BeforeClass
    public static void server() {
        server = StandInEnv.server();
    }

    private final AppDriver app = new AppDriver();
    /**
     * Airing ids given a promo link here; each is cleared after the test so other tests see none.
     */
    private final List<Integer> promoted = new ArrayList<>();

    @After
    public void close() {
        app.close();
        promoted.forEach(id -> server.setPromotionalLink(id, null));
    }

    /** The server's records of one stream received since the test began, as JSON. */
    private List<JSONObject> records(String stream, int from) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        List<StandInServer.AnalyticsRecord> all = server.analyticsRecords();
        // Records before `from` came from earlier tests and are skipped; `from` must not exceed
        // the list's size.
        for (StandInServer.AnalyticsRecord r : all.subList(from, all.size())) {
            if (r.stream().equals(String.format(STREAM, stream))) {
                out.add(new JSONObject(r.data()));
            }
        }
        return out;
    }

    private JSONObject awaitRecord(String stream, int from) throws Exception {
        // The wait's result is not checked: if nothing arrives, the size check below fails and
        // shows every record. Checked JSON exceptions are rethrown unchecked because the lambda
        // can't throw them.
        app.await(15000, () -> {
            try {
                return !records(stream, from).isEmpty();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        List<JSONObject> got = records(stream, from);
        // Exactly one record is required, so a duplicate send fails as well.
        assertEquals(stream + ": " + server.analyticsRecords(), 1, got.size());
        return got.get(0);
    }

    /**
     * Watching the first station and pausing it sends a watch event (start time and duration, with
     * the station, the user and the device's position); a promo shown in program info and its tap
     * send an impression and a click.
     */
    @Test
    public void watchImpressionAndClickReachTheServer() throws Exception {
        // In seconds.
        long now = System.currentTimeMillis() / 1000;
        for (long t : new long[]{now, now + 120}) { // the airing on at the start, and the next if it changes meanwhile
            promoted.add(server.airingIdAt(101, t));
            // Link 7 on each airing, the id checked on the impression and the click.
            server.setPromotionalLink(promoted.get(promoted.size() - 1), 7);
        }
        // Only records sent after this count are examined.
        int from = server.analyticsRecords().size();
        int userId = server.user(EMAIL).id;
        app.grant();
        // These coordinates must come back as the watch event's "33.749,-84.388".
        app.location(33.749, -84.388, "30301");
        app.signIn(EMAIL, "secret12");
        assertTrue(app.await(15000, () -> app.playback() != null && app.playback().getState() == PlaybackStateCompat.STATE_PLAYING));
        // Playback start, from which the 10 s minimum is measured.
        long started = System.currentTimeMillis();

        app.tab(1);
        app.touch("view_guide", 0); // the first station's airing now: program info with its promo
        JSONObject impression = awaitRecord("promo_link_impressions", from);
        app.tap("image_promo_link");
        JSONObject click = awaitRecord("promo_link_clicks", from);
        for (JSONObject promo : new JSONObject[]{impression, click}) {
            assertEquals(7, promo.getInt("link_id"));
            assertEquals(101, promo.getInt("station_id"));
            assertEquals(userId, promo.getInt("user_id"));
        }
        app.back();

        // E.g. 3 s after the start this pumps 7.5 s, leaving a 0.5 s margin; max keeps the wait
        // from going negative if 10.5 s have already passed.
        app.pump(Math.max(0, started + 10500 - System.currentTimeMillis())); // watches under 10 s are not counted
        // The first tap shows the controls so that play/pause can be tapped.
        app.tap("view_tap_area");
        app.tap("image_play_pause");
        JSONObject watch = awaitRecord("watch_program", from);
        assertEquals(101, watch.getInt("station_id"));
        assertEquals("KLKA", watch.getString("station_callsign"));
        assertEquals(userId, watch.getInt("user_id"));
        assertEquals("33.749,-84.388", watch.getString("gps_location"));
        // Duration in milliseconds, at least the 10 s waited above.
        assertTrue(watch.toString(), watch.getInt("duration") >= 10000);
    }
}
