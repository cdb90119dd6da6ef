package com.fenneren.btv.playback;

import static org.junit.Assert.assertTrue;

import android.support.v4.media.session.PlaybackStateCompat;
import app.solrarel.MediaPlaybackController;
import app.solrarel.MediaSourceKeys;
import com.fenneren.btv.AppDriver;

/** Steps the playback tests share: a signed-in user at home in the served market, and waits on the player. */
final class Watching {
    static final String EMAIL = "dvr@example.com";

    private Watching() {
    }

    /** Grants the location, stands in Atlanta (zip 30301) and signs in, station 102 not blacked out for the next hour: the main screen plays the first station live. */
    static void signedInAtHome(AppDriver app) {
        app.signInAt("30301", EMAIL);
    }

    /** As signedInAtHome, with the server's blackouts as they are. */
    static void atHome(AppDriver app) {
        app.grant();
        app.location(33.749, -84.388, "30301");
        app.signIn(EMAIL, "secret12");
    }

    /** Taps the shown view with that id name, in the open dialog first (lists hold one per row, most of them hidden). */
    static void tapShown(AppDriver app, String idName) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        // The dialog is searched first, so its view wins over one with the same id on the screen
        // beneath.
        if (app.dialog() != null) {
            collect(app.dialog().getWindow().getDecorView(), app.id(idName), found);
        }
        collect(app.current().getWindow().getDecorView(), app.id(idName), found);
        for (android.view.View v : found) {
            // Only a shown view is clicked, because hidden rows carry the same id.
            if (v.getId() == app.id(idName) && v.isShown()) {
                v.performClick();
                // Lets the work started by the click run before the caller looks.
                app.pump(200);
                return;
            }
        }
        throw new AssertionError("no shown " + idName + ":\n" + app.texts());
    }

    private static void collect(android.view.View v, int id, java.util.List<android.view.View> out) {
        if (v.getId() == id) {
            out.add(v);
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), id, out);
            }
        }
    }

    static int state(AppDriver app) {
        PlaybackStateCompat s = app.playback();
        // -1 matches no PlaybackStateCompat state, so awaits keep waiting while there is no state
        // yet.
        return s == null ? -1 : s.getState();
    }

    static void awaitState(AppDriver app, int state) {
        assertTrue("state " + state + ", was " + app.playback(), app.await(15000, () -> state(app) == state));
    }

    /** Lets ms of device time pass quickly: the main looper's clock runs ahead in 200 ms steps, with short real pauses for the player's loads. */
    static void fastForward(long ms) {
        // A remainder rounds up to a whole step: 29000 ms is 145 steps, and 1500 ms is 8 steps, or
        // 1600 ms.
        for (long t = 0; t < ms; t += 200) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps stepping the clock.
                Thread.currentThread().interrupt();
            }
        }
    }

    static android.support.v4.media.session.MediaControllerCompat.TransportControls controls() {
        return MediaPlaybackController.INSTANCE.getActiveController().getTransportControls();
    }

    /** The play position now (ms), as a controller reckons it from the last state. */
    static long position(AppDriver app) {
        PlaybackStateCompat s = app.playback();
        // Only a playing state advances. For example, 5000 at the update plus 1200 ms elapsed
        // gives 6200. This needs a state; with none it throws.
        long since = s.getState() == PlaybackStateCompat.STATE_PLAYING ? android.os.SystemClock.elapsedRealtime() - s.getLastPositionUpdateTime() : 0;
        return s.getPosition() + since;
    }

    static int stationId() {
        return MediaSourceKeys.stationIdOf(MediaPlaybackController.INSTANCE.getCurrentMedia());
    }
}
