/*
 * Opens the first recorded program's info and flips its library flag twice, checking that the
 * server follows each change. It then cancels the delete confirmation once and accepts it the
 * second time. RecordingsBase puts library and deleted back after the test.
 */
package com.fenneren.btv.recordings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenneren.btv.R;
import com.fenneren.btv.StandInEnv;
import com.fenneren.btv.view.ProgramInfoDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.server.StandInServer;

/** Job 4: a recorded program's info toggles it in the library and deletes it after the confirm dialog. */
@RunWith(RobolectricTestRunner.class)
public class RecordedTest extends RecordingsBase {
    private static StandInServer.Recording recording(int id) {
        // Looks the recording up on the server each time, so every await sees the latest flags;
        // orElseThrow fails if the id is gone.
        return StandInEnv.server().recordings(DVR).stream().filter(r -> r.id == id).findFirst().orElseThrow();
    }

    @Test
    public void togglesTheLibraryAndDeletesAfterTheConfirmDialog() {
        app.signIn(DVR, PASSWORD);
        app.recording(0);
        ProgramInfoDialog info = (ProgramInfoDialog) app.dialog();
        int id = info.getCurrentItem().getRecordingId();
        // The starting value is kept so the two taps can be checked against it whatever the seed
        // holds.
        boolean library = recording(id).library;

        app.tap("button_library");
        assertTrue(app.await(5000, () -> recording(id).library != library));
        app.tap("button_library");
        assertTrue(app.await(5000, () -> recording(id).library == library));

        app.tap("button_record_cancel");
        assertEquals(app.app().getString(R.string.delete_recording_confirmation), text("alertTitle"));
        // -2 and -1 are DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE: cancel first, then
        // confirm.
        app.dialogButton(-2);
        app.pump(500);
        assertFalse(recording(id).deleted);
        info.findViewById(app.id("button_record_cancel")).performClick(); // the info dialog, under the closed one
        app.pump(100);
        app.dialogButton(-1);
        assertTrue(app.await(5000, () -> recording(id).deleted));
        // A confirmed delete also closes the info dialog.
        assertFalse(info.isShowing());
    }
}
