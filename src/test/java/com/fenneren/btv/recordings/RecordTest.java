/*
 * Takes one later series airing through the record choices in its program info: episode, then
 * series, then episode again. After each step it checks both the server's Schedule and the app's
 * airing cache. The server changes the same Schedule object in place, so s's fields are read again
 * inside each await.
 */
package com.fenneren.btv.recordings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import com.fenneren.btv.R;
import app.solrarel.AiringManager;
import com.fenneren.btv.api.model.Airing;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.server.StandInServer;

/** Job 1: record from the program info of a later airing in the guide: the episode (kept in the library), then the series, then the episode again. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest extends RecordingsBase {
    @Test
    public void recordsAnEpisodeSwitchesToTheSeriesAndBackAndTheGuideMarksIt() throws Exception {
        app.signIn(DVR, PASSWORD);
        app.tab(1);
        Airing a = laterSeriesAiring();
        // No left compound drawable means the guide cell shows no recording mark yet.
        assertNull(((TextView) cell(a.getId())).getCompoundDrawables()[0]);

        openInfo(a.getId());
        app.tap("button_record");
        app.tap("button_record_episode");
        assertTrue(app.await(5000, () -> added() != null && text("button_record").equals(app.app().getString(R.string.recording_episode))));
        StandInServer.Schedule s = added();
        // Type 0 is the episode schedule and type 1 the series schedule, as the later steps show.
        assertEquals(0, s.type);
        // The schedule's start is in seconds, so the airing's milliseconds are divided by 1000.
        assertEquals(a.getStartTime().getTime() / 1000, s.start);
        assertEquals(a.getStationId(), s.stationId);
        app.tap("button_library"); // keep the episode in the library
        assertTrue(app.await(5000, () -> s.library));
        app.back();
        assertTrue(cached(a).getRecordingEpisode());
        assertNotNull(((TextView) cell(a.getId())).getCompoundDrawables()[0]);

        openInfo(a.getId());
        app.tap("button_record");
        app.tap("button_record_series");
        // Switching to series changes type in place on the same Schedule instead of adding a
        // second one.
        assertTrue(app.await(5000, () -> s.type == 1 && text("button_record").equals(app.app().getString(R.string.recording_series))));
        assertEquals(a.getProgram().getSeriesId(), s.seriesId);
        assertFalse(s.library); // a change of type sends library false
        Airing next = nextOfSeries(a);
        // A series schedule should also mark the next airing of the same series, which
        // nextOfSeries finds in the cache.
        assertTrue(app.await(3000, () -> cached(next).getRecordingSeries()));

        app.tap("button_record");
        app.tap("button_record_episode");
        assertTrue(app.await(5000, () -> s.type == 0 && !cached(next).getRecordingScheduled()));
        // scheduled() also holds the two seeded schedules, so this asserts that exactly one
        // schedule was added.
        assertEquals(1, scheduled().size() - 2);
        assertTrue(cached(a).getRecordingEpisode());
    }

    /** The airing as the app's cache holds it now. */
    private static Airing cached(Airing a) {
        return AiringManager.INSTANCE.getAiringAtMillis(a.getStationId(), a.getStartTime().getTime());
    }

    /**
     * Walks the station's cached airings forward in time, looking up each next one at the previous
     * airing's end, and returns the first with the same series id; it fails once the cache has no
     * airing at that time.
     */
    private static Airing nextOfSeries(Airing a) {
        long t = a.getEndTime().getTime();
        for (Airing n; (n = AiringManager.INSTANCE.getAiringAtMillis(a.getStationId(), t)) != null; t = n.getEndTime().getTime()) {
            if (a.getProgram().getSeriesId().equals(n.getProgram().getSeriesId())) {
                return n;
            }
        }
        throw new AssertionError("no later airing of " + a.getProgram().getSeriesId() + " in the cache");
    }
}
