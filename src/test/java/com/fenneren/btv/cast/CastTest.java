/*
 * Tests casting through StandInCastDevice and StandInReceiver. Casting.command drives the device
 * (available, connect, fail, other, disconnect, finish), and each check compares the receiver's
 * player state with the app's media session as read through MediaPlaybackController. The device's
 * state is static, so @After resets it and restores Play Services presence for the next test.
 * castingLive() is the shared setup: local live playback first, then a device made available and
 * connected. Most steps wait with a 20-second timeout because the session and receiver update
 * asynchronously.
 */
package com.fenneren.btv.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.media.session.PlaybackStateCompat;
import app.solrarel.Broadcast;
import app.solrarel.MediaPlaybackController;
import com.fenneren.btv.AppDriver;
import com.fenneren.btv.StandInEnv;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.StandInCastDevice;
import com.google.android.gms.cast.framework.media.StandInReceiver;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.server.StandInServer;

/** Playback sent to a cast device (the stand-in device and receiver) and back. */
@RunWith(RobolectricTestRunner.class)
public class CastTest {
    @BeforeClass
    public static void server() {
        StandInEnv.server();
    }

    private final AppDriver app = new AppDriver();
    private final StandInServer server = StandInEnv.server();
    /**
     * The controller is the INSTANCE singleton, whose active controller supplies both the
     * transport controls and the remote flag.
     */
    private final MediaPlaybackController mpc = MediaPlaybackController.INSTANCE;

    @After
    public void close() {
        app.close();
        // The reset comes first and presence is restored after it, so every test starts with Play
        // Services present.
        StandInCastDevice.reset();
        StandInCastDevice.setPlayServicesPresent(true);
    }

    /**
     * -1 is returned when there is no session; it matches no PlaybackStateCompat state, so no
     * state wait can pass by accident.
     */
    private int state() {
        PlaybackStateCompat s = app.playback();
        return s == null ? -1 : s.getState();
    }

    /**
     * A failed wait reports both sides, the app's session and the receiver's, so a mismatch shows
     * which side lagged.
     */
    private void await(String what, java.util.function.BooleanSupplier condition) {
        assertTrue(what + ": session " + app.playback() + ", receiver " + Casting.receiver(), app.await(20000, condition));
    }

    private void awaitState(int state) {
        await("state " + state, () -> state() == state);
    }

    /**
     * Bundle.getBoolean gives false when the extra is absent, so a session without the flag counts
     * as local.
     */
    private boolean remote() {
        return mpc.getActiveController().getExtras().getBoolean("com.fenneren.btv.media.PLAYBACK_REMOTE");
    }

    /** Signed in at home with the first station playing live, a cast device available, connected. */
    private void castingLive() throws Exception {
        app.signInAt("30301", "dvr@example.com");
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        Casting.command(app, "available");
        Casting.command(app, "connect");
        // The setup waits for both sides to play, so every test starts from a settled cast.
        await("receiver playing", () -> StandInReceiver.getPlayerState() == StandInReceiver.PLAYING && state() == PlaybackStateCompat.STATE_PLAYING);
    }

    /** Job 1: the cast button shows in landscape with a device; connecting loads the live station on the receiver at the local position. */
    @Test
    public void connectingHandsTheLiveStationToTheReceiver() throws Exception {
        app.signInAt("30301", "dvr@example.com");
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        app.rotate("land");
        // In landscape the cast button stays hidden until a device becomes available.
        assertEquals(android.view.View.GONE, app.view("button_media_router").getVisibility());
        Casting.command(app, "available");
        assertEquals(android.view.View.VISIBLE, app.view("button_media_router").getVisibility());
        // The current item and local position are captured before connecting so they can be
        // compared with what the receiver loads.
        Broadcast item = mpc.getCurrentPlaylistItem();
        long local = app.playback().getPosition();

        Casting.command(app, "connect");
        await("receiver playing", () -> StandInReceiver.getPlayerState() == StandInReceiver.PLAYING);
        assertTrue(remote());
        MediaInfo info = StandInReceiver.getLastLoadInfo();
        // The loaded content id must be the item's video URL with an added "&ifa=" parameter.
        assertTrue(info.getContentId(), info.getContentId().startsWith(item.getVideoUrl()) && info.getContentId().contains("&ifa="));
        assertEquals(item.getProgram().getTitle(), info.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals(2, info.getMetadata().getImages().size());
        assertEquals(1, info.getMediaTracks().size());
        assertEquals(mpc.getCastClientId(), info.getCustomData().getString("user_id"));
        assertEquals(101, info.getCustomData().getJSONObject("station").getInt("id"));
        assertEquals("POST_SENDER_INFO", StandInReceiver.getLastLoadOptions().getCustomData().getString("what"));
        // A load position within 5 s of the local position shows the receiver picked up where
        // local playback was.
        assertTrue(local + " -> " + StandInReceiver.getLastLoadOptions().getPlayPosition(),
                Math.abs(StandInReceiver.getLastLoadOptions().getPlayPosition() - local) < 5000);
        // The custom data comes back from the receiver as the playing item.
        com.fenneren.btv.media.CastCustomData back = mpc.getCastCustomData(com.google.android.gms.cast.framework.CastContext
                .getSharedInstance(app.app()).getSessionManager().getCurrentCastSession());
        // The custom data read back from the session must rebuild the same item and user id that
        // were sent.
        assertEquals(item, back.schedulesToPlayables().get(back.getRootScheduleIndex()));
        assertEquals(mpc.getCastClientId(), back.getUserId());

        // This opens the first recording's dialog; clicking its watch button must load a recording
        // stream on the receiver.
        app.recording(0);
        ((android.view.View) app.dialog().getWindow().getDecorView().findViewById(app.id("button_watch"))).performClick();
        await("recording on the receiver", () -> StandInReceiver.getPlayerState() == StandInReceiver.PLAYING
                && StandInReceiver.getLastLoadInfo().getContentId().contains("/streams/rec/") && state() == PlaybackStateCompat.STATE_PLAYING);
        assertTrue(StandInReceiver.getLastLoadInfo().getCustomData().getBoolean("recording"));
    }

    private android.support.v4.media.session.MediaControllerCompat.TransportControls controls() {
        return mpc.getActiveController().getTransportControls();
    }

    private void awaitReceiver(int playerState) {
        await("receiver " + playerState, () -> StandInReceiver.getPlayerState() == playerState);
    }

    /** Job 2: the session's controls act on the receiver, whose status shows in the media session. */
    @Test
    public void controlsActOnTheReceiver() throws Exception {
        castingLive();
        // Each transport command must change the receiver and also be reflected in the local
        // session state.
        controls().pause();
        await("paused", () -> StandInReceiver.getPlayerState() == StandInReceiver.PAUSED && state() == PlaybackStateCompat.STATE_PAUSED);
        controls().play();
        await("playing", () -> StandInReceiver.getPlayerState() == StandInReceiver.PLAYING && state() == PlaybackStateCompat.STATE_PLAYING);
        long before = StandInReceiver.getPosition();
        controls().rewind();
        // The short pump lets the seek reach the receiver before waiting for it to play again.
        app.pump(300);
        awaitReceiver(StandInReceiver.PLAYING);
        long back = StandInReceiver.getPosition();
        // The rewind is expected to go back 20 s, clamped at 0, with 1.5 s of tolerance. For
        // example, from 60000 ms the position must be at most 41500 ms; from 12000 ms it must be
        // at most 1500 ms.
        assertTrue(before + " -> " + back, back <= Math.max(before - 20000, 0) + 1500);
        controls().fastForward();
        app.pump(300);
        awaitReceiver(StandInReceiver.PLAYING);
        long ahead = StandInReceiver.getPosition();
        // The fast-forward must move ahead more than 1.5 s and reach back + 20 s or the live edge,
        // whichever is smaller, minus 1.5 s. For example, with back at 41500 and the live edge at
        // 55000, the position must be at least 53500.
        assertTrue(back + " -> " + ahead, ahead > back + 1500 && ahead >= Math.min(back + 20000, mpc.getLiveEdgeOffset()) - 1500);

        controls().setCaptioningEnabled(true);
        app.pump(500);
        // With captions on, exactly one track is active on the receiver.
        assertEquals(1, StandInReceiver.getActiveTrackIds().length);
        controls().setCaptioningEnabled(false);
        controls().sendCustomAction("com.fenneren.btv.media.MUTE", null);
        app.pump(500);
        assertTrue(StandInReceiver.isMuted());
        // Muting leaves the receiver muted, and the captions turned off just before leave no
        // active tracks.
        assertEquals(0, StandInReceiver.getActiveTrackIds().length);
        // Unmuting comes before the station change so the check on the new station starts unmuted.
        controls().sendCustomAction("com.fenneren.btv.media.UNMUTE", null);

        // The tap area is touched before each station button so the button can be tapped.
        app.tap("view_tap_area");
        app.tap("image_station_next");
        await("station 102 on the receiver", () -> StandInReceiver.getPlayerState() == StandInReceiver.PLAYING
                && StandInReceiver.getLastLoadInfo().getContentId().contains("/102."));
        assertFalse(StandInReceiver.isMuted());
        app.tap("view_tap_area");
        app.tap("image_station_previous");
        await("station 101 on the receiver", () -> StandInReceiver.getPlayerState() == StandInReceiver.PLAYING
                && StandInReceiver.getLastLoadInfo().getContentId().contains("/101."));
    }

    /** Job 3: started again while its session plays on the receiver, the app attaches to it without loading again. */
    @Test
    public void attachesToItsSessionAtStartAndEndsAnotherAppsSession() throws Exception {
        castingLive();
        // The MediaInfo object is kept so that an identity comparison after the restart proves
        // nothing was loaded again.
        MediaInfo loaded = StandInReceiver.getLastLoadInfo();
        app.restart();
        await("attached", () -> state() == PlaybackStateCompat.STATE_PLAYING && remote());
        assertTrue(loaded == StandInReceiver.getLastLoadInfo());
        app.close();

        // The device is reset with no session of this app on the receiver; another sender's load
        // then marks the receiver as busy with a different user_id.
        StandInCastDevice.reset();
        StandInCastDevice.setPlayServicesPresent(true);
        StandInCastDevice.setSessionOnReceiver(null);
        StandInReceiver.senderLoads("http://127.0.0.1/other.m3u8", new org.json.JSONObject().put("user_id", "another-app"));
        app.grant();
        app.signIn("dvr@example.com", "secret12");
        await("local playback", () -> state() == PlaybackStateCompat.STATE_PLAYING && !remote());
        // Starting up must end the other app's session: playback runs locally and no cast session
        // remains.
        assertTrue(com.google.android.gms.cast.framework.CastContext.getSharedInstance(app.app()).getSessionManager().getCurrentCastSession() == null);
    }

    /**
     * Job 4: an item failing on the receiver shows the load error (a tap loads again), one finishing stops the
     * session; another sender taking over
     * ends the session and local playback goes on; disconnecting resumes locally at the receiver's position.
     */
    @Test
    public void receiverEventsAndDisconnecting() throws Exception {
        castingLive();
        Casting.command(app, "fail");
        awaitState(PlaybackStateCompat.STATE_ERROR);
        // The error state must come with the visible load-error text.
        assertTrue(app.texts(), app.texts().contains("could not be loaded"));
        // Play after a receiver failure loads the item again.
        controls().play();
        await("loaded again", () -> StandInReceiver.getPlayerState() == StandInReceiver.PLAYING && state() == PlaybackStateCompat.STATE_PLAYING);

        // When another sender takes over, the cast ends and local playback resumes.
        Casting.command(app, "other");
        await("local again", () -> state() == PlaybackStateCompat.STATE_PLAYING && !remote());

        Casting.command(app, "connect");
        await("casting again", () -> StandInReceiver.getPlayerState() == StandInReceiver.PLAYING && remote());
        // Rewinding first moves the receiver away from the live edge, so matching positions after
        // the disconnect prove the handover.
        controls().rewind();
        app.pump(300);
        awaitReceiver(StandInReceiver.PLAYING);
        long at = StandInReceiver.getPosition();
        Casting.command(app, "disconnect");
        await("local again", () -> state() == PlaybackStateCompat.STATE_PLAYING && !remote());
        // Local playback must resume within 5 s of the receiver's last position.
        assertTrue(at + " -> " + app.playback().getPosition(), Math.abs(app.playback().getPosition() - at) < 5000);

        Casting.command(app, "connect");
        await("casting again", () -> StandInReceiver.getPlayerState() == StandInReceiver.PLAYING && remote());
        // An item finishing on the receiver stops the session instead of returning to local
        // playback.
        Casting.command(app, "finish");
        awaitState(PlaybackStateCompat.STATE_STOPPED);
    }
}
