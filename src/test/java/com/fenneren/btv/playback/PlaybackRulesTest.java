package com.fenneren.btv.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.media.session.PlaybackStateCompat;
import app.solrarel.AiringManager;
import app.solrarel.MediaPlaybackController;
import com.fenneren.btv.AppDriver;
import com.fenneren.btv.StandInEnv;
import com.fenneren.btv.api.model.Airing;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.server.StandInServer;

/** The rules playback rests on: which airing a live position belongs to, and when leaving a recording asks first. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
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

    /** Live positions run over the airing on air; positions past either end stay in it. */
    @Test
    public void liveOffsetsMapToTheAiringOnAir() {
        Watching.signedInAtHome(app);
        Watching.awaitState(app, PlaybackStateCompat.STATE_PLAYING);
        MediaPlaybackController c = MediaPlaybackController.INSTANCE;
        Airing live = AiringManager.INSTANCE.getLiveAiring(101);
        // The timeline spans the live airing alone, in ms; a 30-minute airing gives 1800000.
        long length = live.getEndTime().getTime() - live.getStartTime().getTime();
        assertEquals(length, c.getTimelineLength());
        assertEquals(live.getId(), c.findAiringAtOffset(c.getLiveEdgeOffset()).getId());
        // The live edge is now minus the airing's start, within 2 s for the time between the two
        // reads.
        assertEquals(System.currentTimeMillis() - live.getStartTime().getTime(), c.getLiveEdgeOffset(), 2000);
        // 60 s before the start and 60 s past the end still map to the airing on air, not to a
        // neighbour or to null.
        assertEquals(live.getId(), c.findAiringAtOffset(-60000).getId());
        assertEquals(live.getId(), c.findAiringAtOffset(length + 60000).getId());
    }

    /** Leaving a recording with 5 minutes or less to go asks first; cancel keeps it, continue goes live. */
    @Test
    public void leavingARecordingNearItsEndAsksFirst() {
        Watching.signedInAtHome(app);
        // Progress is in seconds: end − start − 240 leaves 4 minutes to go, inside the 5-minute
        // rule. An 1800 s recording gives 1560.
        server.recordings(Watching.EMAIL).forEach(r -> r.playbackProgress = (int) (r.end - r.start) - 240);
        app.recording(0);
        Watching.tapShown(app, "button_watch");
        Watching.awaitState(app, PlaybackStateCompat.STATE_PLAYING);
        assertTrue(MediaPlaybackController.INSTANCE.isRecording());

        // Tapping watch while in a recording means leaving it, which asks first.
        Watching.tapShown(app, "button_watch");
        assertNotNull(app.dialog());
        assertTrue(app.texts(), app.texts().contains("Stop watching this recording?"));
        // -2 is the value of DialogInterface.BUTTON_NEGATIVE: cancel, and the recording keeps
        // playing.
        app.dialogButton(-2);
        Watching.awaitState(app, PlaybackStateCompat.STATE_PLAYING);
        assertTrue(MediaPlaybackController.INSTANCE.isRecording());

        app.tab(2); // the national station's airing on air: a watch button tapped before stays hidden
        app.touch("view_guide", 0);
        Watching.tapShown(app, "button_watch");
        // -1 is the value of DialogInterface.BUTTON_POSITIVE: continue, which leaves the recording
        // for live.
        app.dialogButton(-1);
        assertTrue(app.await(5000, () -> !MediaPlaybackController.INSTANCE.isRecording()));
    }
}
