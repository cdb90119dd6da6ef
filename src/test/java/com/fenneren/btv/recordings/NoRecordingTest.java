/*
 * Covers both ways an account can be kept from recording. The BASIC account's program info hides
 * the record button. When the server refuses schedules for the DVR account, choosing an episode
 * shows the error_create_recording toast, leaves the button at its record label and adds no
 * schedule.
 */
package com.fenneren.btv.recordings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenneren.btv.R;
import com.fenneren.btv.StandInEnv;
import com.fenneren.btv.api.model.Airing;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 5: a user whose account may not schedule recordings is offered none, and a refused one gets the app's message. */
@RunWith(RobolectricTestRunner.class)
public class NoRecordingTest extends RecordingsBase {
    @Test
    public void anAccountThatMayNotRecordHasNoRecordButton() throws Exception {
        app.signIn(BASIC, PASSWORD);
        app.tab(1);
        Airing a = laterSeriesAiring();
        openInfo(a.getId());
        assertEquals(a.getProgram().getTitle(), text("text_title"));
        assertFalse(shown("button_record"));
    }

    @Test
    public void aRecordingTheServerRefusesGetsTheAppsMessage() throws Exception {
        app.signIn(DVR, PASSWORD);
        // Switched off after sign-in; the base's close sets scheduleRecordings back to true.
        StandInEnv.server().setScheduleRecordings(DVR, false);
        app.tab(1);
        openInfo(laterSeriesAiring().getId());
        app.tap("button_record");
        app.tap("button_record_episode");
        assertTrue(app.await(5000, () -> app.app().getString(R.string.error_create_recording).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(app.app().getString(R.string.record), text("button_record"));
        // added() finds no schedule beyond the seed's, so nothing was kept on the server.
        assertNull(added());
    }
}
