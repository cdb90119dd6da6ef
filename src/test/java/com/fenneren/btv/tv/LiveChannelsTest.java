package com.fenneren.btv.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import com.fenneren.btv.AppDriver;
import com.fenneren.btv.StandInEnv;
import com.fenneren.btv.TvSystem;
import com.fenneren.btv.activity.live.LiveEopActivity;
import com.fenneren.btv.activity.live.LiveSetupActivity;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import stubs.server.StandInServer;

/** The live channels input as the system TV app uses it: setup, tune, end of programming. */
@RunWith(RobolectricTestRunner.class)
public class LiveChannelsTest {
    private static StandInServer server;

    @BeforeClass
    public static void server() {
        server = StandInEnv.server();
    }

    private final AppDriver app = new AppDriver();

    @After
    public void close() throws Exception {
        // The server is static and shared, so a failing status set by one test must not reach the
        // next.
        server.setSystemStatus(0, "OK");
        TvSystem.release();
        TvSystem.settle(app);
        app.close();
    }

    /** The TV app starts the setup screen; it returns once the sync has ended, with its toast. */
    static String setup(AppDriver app) throws Exception {
        // Cleared first so a toast from an earlier setup is never returned.
        ShadowToast.reset();
        TvSystem.setup(app);
        // Setup has ended once the setup screen is no longer current. This waits up to 60 s.
        assertTrue(app.await(60000, () -> !(app.current() instanceof LiveSetupActivity)));
        TvSystem.settle(app);
        return ShadowToast.getTextOfLatestToast();
    }

    private void tuned() throws Exception {
        app.signIn("dvr@example.com", "secret12");
        setup(app);
        TvSystem.tune(app, "2.1");
        assertTrue(app.await(15000, () -> TvSystem.events.contains("onVideoAvailable")));
    }

    /** The stream the session's player is playing or preparing, null when it is stopped. */
    private static String stream() {
        ExoPlayer p = player();
        // Idle or no media item counts as stopped. The uri is read only when neither holds.
        return p.getPlaybackState() == Player.STATE_IDLE || p.getCurrentMediaItem() == null ? null
                : p.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    private static ExoPlayer player() {
        try {
            return TvSystem.player();
        } catch (Exception e) {
            // Rethrown unchecked so stream() and the await lambdas need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** A sync that fails shows the code's message; once the system is up, setup syncs the lineup. */
    @Test
    public void setupShowsTheFailureThenSyncs() throws Exception {
        app.signIn("dvr@example.com", "secret12");
        server.setSystemStatus(1, "Maintenance");
        assertEquals("Station update failed.", setup(app));
        // A failed sync leaves no channel 2.1, so the lookup gives -1.
        assertEquals(-1, TvSystem.channel(app, "2.1"));

        server.setSystemStatus(0, "OK");
        assertEquals("Station update complete for Lakeside.", setup(app));
        assertTrue(TvSystem.channel(app, "2.1") > 0);
    }

    /**
     * A session tuned to a synced channel plays its station's live stream with the zero ad id,
     * captions and volume as the TV app sets them; a locked channel stops until it is unlocked.
     */
    @Test
    public void tunePlaysTheStationAndALockedChannelWaits() throws Exception {
        tuned();
        assertTrue(stream(), stream().contains("/streams/live/101.m3u8") && stream().endsWith("&ifa=00000000-0000-0000-0000-000000000000"));
        TvSystem.session(app).onCreateOverlayView();
        TvSystem.session(app).onSetCaptionEnabled(true);
        assertEquals(View.VISIBLE, TvSystem.subtitles().getVisibility());
        TvSystem.session(app).onSetCaptionEnabled(false);
        // Turning captions off hides the subtitle view as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, TvSystem.subtitles().getVisibility());
        TvSystem.session(app).onSetStreamVolume(0.25f);
        // Delta 0: the exact volume the TV app set must reach the player.
        assertEquals(0.25f, TvSystem.player().getVolume(), 0f);

        TvSystem.lock(app, "2.1", true);
        // Locking stops the player to IDLE rather than pausing it.
        assertTrue(app.await(5000, () -> player().getPlaybackState() == Player.STATE_IDLE));
        TvSystem.lock(app, "2.1", false);
        assertTrue(app.await(10000, () -> stream() != null && stream().contains("/streams/live/101.m3u8")));
    }

    /** When the stream ends the prompt shows; its button closes it and the station plays again. */
    @Test
    public void endOfProgrammingPromptTunesAgain() throws Exception {
        tuned();
        TvSystem.player().stop();
        TvSystem.streamEnds(app);
        assertTrue(app.current() instanceof LiveEopActivity);
        app.tap("button_eop");
        assertFalse(app.current() instanceof LiveEopActivity);
        assertTrue(app.await(10000, () -> stream() != null && stream().contains("/streams/live/101.m3u8")));
    }
}
