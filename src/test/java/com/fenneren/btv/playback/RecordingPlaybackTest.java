/*
 * Checks that a recording opened from its program info plays from the progress the server holds,
 * and that the app writes progress back after a minute of play and again when the user taps watch
 * to go live. progress reads the saved value back from the server, and close sets every
 * recording's playbackProgress back to zero for later tests.
 */
package com.fenneren.btv.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.media.session.PlaybackStateCompat;
import app.solrarel.MediaPlaybackController;
import app.solrarel.MediaSourceKeys;
import com.fenneren.btv.AppDriver;
import com.fenneren.btv.StandInEnv;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RecordingPlaybackTest {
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

    /**
     * Saved progress, in seconds, of one of the user's recordings; get() throws if no recording
     * has that id.
     */
    private int progress(int id) {
        return server.recordings(Watching.EMAIL).stream().filter(r -> r.id == id).findFirst().get().playbackProgress;
    }

    /** A recording plays from its saved position; the position is saved every 60 s and when the user goes live. */
    @Test
    public void playsRecordingFromSavedPositionAndSavesIt() {
        Watching.signedInAtHome(app);
        // Progress is in seconds, so 600 should open the player at 600000 ms; the check below
        // allows up to 10 s past that.
        server.recordings(Watching.EMAIL).forEach(r -> r.playbackProgress = 600);
        app.recording(0);
        Watching.tapShown(app, "button_watch");
        Watching.awaitState(app, PlaybackStateCompat.STATE_PLAYING);
        assertTrue(MediaPlaybackController.INSTANCE.isRecording());
        int id = MediaSourceKeys.recordedScheduleFor(MediaPlaybackController.INSTANCE.getCurrentMedia()).getRecordingId();
        long start = app.playback().getPosition();
        assertTrue("starts at " + start, start >= 600000 && start < 610000);

        // 61 s of device time covers one 60 s save; starting about 600 s in, the saved value
        // should be at least 655, which leaves 5 s of slack.
        Watching.fastForward(61000);
        assertTrue("saved " + progress(id), progress(id) >= 655);

        // Whole seconds at the moment of leaving; truncation and the save's own timing can differ
        // by one, hence the tolerance of 1.
        long left = Watching.position(app) / 1000;
        Watching.tapShown(app, "button_watch");
        assertTrue("left at " + left + ", saved " + progress(id),
                app.await(5000, () -> !MediaPlaybackController.INSTANCE.isRecording() && Math.abs(progress(id) - left) <= 1));
    }
}
