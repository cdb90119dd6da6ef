/*
 * Walks one session through three error paths, each checked by the player's error state and its
 * message text. A blacked-out next station also shows that a live-airing change prepares it again
 * after 30 seconds. A station refused for the location and a recording whose URL request fails
 * follow. close() clears both the blackout and the location authorization set here.
 */
package com.fenneren.btv.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.TextView;
import app.solrarel.AiringManager;
import app.solrarel.MediaPlaybackController;
import com.fenneren.btv.AppDriver;
import com.fenneren.btv.StandInEnv;
import com.fenneren.btv.util.EventBusConfig;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ErrorsTest {
    @BeforeClass
    public static void server() {
        StandInEnv.server();
    }

    private final AppDriver app = new AppDriver();
    private final StandInServer server = StandInEnv.server();
    private int blackedOut;

    @After
    public void close() {
        app.close();
        server.setBlackout(blackedOut, null);
        server.setLocationAuthorization(Watching.EMAIL, null);
    }

    /**
     * The message must appear in the texts dump after the "text_error: " prefix, within 3 seconds
     * of the error state.
     */
    private void awaitError(String message) {
        Watching.awaitState(app, PlaybackStateCompat.STATE_ERROR);
        assertTrue(app.texts(), app.await(3000, () -> app.texts().contains("text_error: " + message)));
    }

    /**
     * A blacked-out airing shows its message and is prepared again 30 s after the live airings change; a
     * stream refused for the location shows where live TV may be watched; a recording that fails to load
     * plays when the player is tapped.
     */
    @Test
    public void errorsShowTheirMessages() {
        // The blackout hits station 102's current airing, so 101 plays first and the next station
        // fails.
        blackedOut = server.airingIdAt(102, System.currentTimeMillis() / 1000);
        server.setBlackout(blackedOut, "Blacked out for this test.");
        Watching.atHome(app);
        Watching.awaitState(app, PlaybackStateCompat.STATE_PLAYING);
        app.tab(1); // the live tab's auto-advance would also retry, every 8 s

        app.tap("view_tap_area");
        app.tap("image_station_next");
        awaitError("Blacked out for this test.");
        // The last position update time marks when the error state was published, so a change
        // shows it was prepared again.
        long shown = app.playback().getLastPositionUpdateTime();
        // The event starts the 30-second wait. At 29 seconds nothing has changed, and at 30.5
        // seconds the state is new but still an error, since the blackout remains.
        EventBusConfig.config.post(new AiringManager.LiveUpdatedEvent());
        Watching.fastForward(29000);
        assertEquals(shown, app.playback().getLastPositionUpdateTime());
        Watching.fastForward(1500);
        assertNotEquals(shown, app.playback().getLastPositionUpdateTime());
        assertEquals(PlaybackStateCompat.STATE_ERROR, Watching.state(app));

        // With authorization refused, moving on to station 103 shows where live TV may be watched.
        server.setLocationAuthorization(Watching.EMAIL, false);
        app.tap("view_tap_area");
        app.tap("image_station_next");
        awaitError("Live TV from Lakeside is only available inside the Lakeside Valley viewing area.");
        assertEquals(103, Watching.stationId());

        // Only the next recording URL request fails. Tapping the player retries it and the
        // recording plays.
        server.failNext("GET /recordings/url/#", 1);
        app.recording(0);
        Watching.tapShown(app, "button_watch");
        awaitError("This recording could not be loaded.");
        app.tap("view_tap_area");
        Watching.awaitState(app, PlaybackStateCompat.STATE_PLAYING);
        // The watch button on the live tab leaves the recording for live.
        app.tab(0);
        Watching.tapShown(app, "button_watch");
        assertTrue(app.await(5000, () -> !MediaPlaybackController.INSTANCE.isRecording()));
    }
}
