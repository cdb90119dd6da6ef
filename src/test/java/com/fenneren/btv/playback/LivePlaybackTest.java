/*
 * Checks live station changes in one session. The signed-in start plays station 101, the watch
 * button moves playback to 102, and the overlay's previous arrow returns to 101. Each change waits
 * for the playing state before the station id is read.
 */
package com.fenneren.btv.playback;

import static org.junit.Assert.assertEquals;

import android.support.v4.media.session.PlaybackStateCompat;
import com.fenneren.btv.AppDriver;
import com.fenneren.btv.StandInEnv;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LivePlaybackTest {
    @BeforeClass
    public static void server() {
        StandInEnv.server();
    }

    private final AppDriver app = new AppDriver();

    @After
    public void close() {
        app.close();
    }

    /** Signed in, the first station plays live; the live tab's watch button and the overlay's arrows change station. */
    @Test
    public void watchesLiveStationsAndChangesStation() {
        Watching.signedInAtHome(app);
        Watching.awaitState(app, PlaybackStateCompat.STATE_PLAYING);
        assertEquals(101, Watching.stationId());

        Watching.tapShown(app, "button_watch");
        Watching.awaitState(app, PlaybackStateCompat.STATE_PLAYING);
        assertEquals(102, Watching.stationId());

        // The tap opens the overlay so its station arrows can be pressed.
        app.tap("view_tap_area");
        app.tap("image_station_previous");
        Watching.awaitState(app, PlaybackStateCompat.STATE_PLAYING);
        assertEquals(101, Watching.stationId());
    }
}
