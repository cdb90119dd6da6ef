/*
 * Plays a recording with a tablet-size configuration and presses each overlay control, checking
 * the player's state, position and flags through Watching and MediaPlaybackController. Every
 * recording is given playback progress 600 before it is opened and is reset to 0 in close(), so
 * other tests see no progress. press fails with the control's id when the control is not shown, so
 * a hidden button cannot pass the test.
 */
package com.fenneren.btv.playback;

import static org.junit.Assert.assertTrue;

import android.support.v4.media.session.PlaybackStateCompat;
import app.solrarel.MediaPlaybackController;
import com.fenneren.btv.AppDriver;
import com.fenneren.btv.StandInEnv;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubs.server.StandInServer;

/** On a tablet, where the overlay shows its scrub bar beside the tabs (mode 1). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w600dp-h960dp")
public class ControlsTest {
    @BeforeClass
    public static void server() {
        StandInEnv.server();
    }

    private final AppDriver app = new AppDriver();
    private final StandInServer server = StandInEnv.server();

    @After
    public void close() {
        app.close();
        server.recordings(Watching.EMAIL).forEach(r -> r.playbackProgress = 0);
    }

    private void press(String idName) {
        assertTrue(idName + " not shown", app.view(idName).isShown());
        app.tap(idName);
    }

    private void awaitPosition(long ms) {
        // Any position within 2 seconds of the target counts, polled for up to 10 seconds, because
        // playback moves on while the test waits.
        assertTrue("at " + Watching.position(app) + ", not " + ms, app.await(10000, () -> Math.abs(Watching.position(app) - ms) < 2000));
    }

    /**
     * The overlay's buttons pause, play, skip 20 s back and forth, turn captions and sound on and off, go to
     * the recording's start and leave it for live.
     */
    @Test
    public void overlayButtonsControlTheRecording() {
        Watching.signedInAtHome(app);
        server.recordings(Watching.EMAIL).forEach(r -> r.playbackProgress = 600);
        app.recording(0);
        Watching.tapShown(app, "button_watch");
        Watching.awaitState(app, PlaybackStateCompat.STATE_PLAYING);

        // The tap shows the overlay, which must be visible before its buttons can be pressed.
        app.tap("view_tap_area");
        press("image_play_pause");
        Watching.awaitState(app, PlaybackStateCompat.STATE_PAUSED);
        // The position at the pause is the baseline for the skips. Forward adds 20000 ms and back
        // returns to the baseline.
        long at = Watching.position(app);
        press("image_play_pause");
        Watching.awaitState(app, PlaybackStateCompat.STATE_PLAYING);

        press("image_skip_forward");
        awaitPosition(at + 20000);
        press("image_skip_back");
        awaitPosition(at);

        press("image_cc_scrub");
        assertTrue(app.await(5000, MediaPlaybackController.INSTANCE::isCaptionsEnabled));
        press("image_mute_scrub");
        assertTrue(app.await(5000, MediaPlaybackController.INSTANCE::isMuted));
        // The muted flag is also published in the active controller's extras under this key.
        assertTrue(MediaPlaybackController.INSTANCE.getActiveController().getExtras().getBoolean("com.fenneren.btv.media.MUTED"));
        press("image_cc_scrub");
        press("image_mute_scrub");
        assertTrue(app.await(5000, () -> !MediaPlaybackController.INSTANCE.isMuted() && !MediaPlaybackController.INSTANCE.isCaptionsEnabled()));

        // The start button seeks to position 0. The end button leaves the recording for live,
        // allowed up to 15 seconds.
        press("image_schedule_start");
        awaitPosition(0);
        press("image_schedule_end");
        assertTrue(app.await(15000, () -> !MediaPlaybackController.INSTANCE.isRecording()
                && Watching.state(app) == PlaybackStateCompat.STATE_PLAYING));
    }
}
