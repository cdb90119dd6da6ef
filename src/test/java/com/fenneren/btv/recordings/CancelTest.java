/*
 * Cancels scheduled recordings of the DVR user, once from a row's program info and once by swiping
 * rows of the scheduled list. A swipe removes the row from the adapter at once but the server
 * keeps the schedule until the snackbar goes, either because a second swipe replaces it or because
 * it times out; Undo brings the row back. scheduleFirst moves newly made schedules to the front of
 * the server's list so the tests can find them at row 0.
 */
package com.fenneren.btv.recordings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenneren.btv.R;
import com.fenneren.btv.StandInEnv;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.server.StandInServer;

/** Job 3: cancel a scheduled recording from its program info; swipe rows away, with Undo. */
@RunWith(RobolectricTestRunner.class)
public class CancelTest extends RecordingsBase {
    /** Schedules n episodes, as another device of the user would, listed first by the server. */
    private static List<StandInServer.Schedule> scheduleFirst(int n) {
        StandInEnv.server().scheduleEpisodes(DVR, 104, n);
        List<StandInServer.Schedule> all = StandInEnv.server().user(DVR).schedules;
        // Copied out of the subList view first, since removeAll on the same list would change a
        // view taken from it.
        List<StandInServer.Schedule> added = new java.util.ArrayList<>(all.subList(all.size() - n, all.size()));
        all.removeAll(added);
        // Inserted at index 0 in their own order, so the first added schedule becomes row 0 and
        // the second becomes row 1.
        all.addAll(0, added);
        return added;
    }

    @Test
    public void cancelsFromTheProgramInfo() {
        StandInServer.Schedule s = scheduleFirst(1).get(0);
        app.signIn(DVR, PASSWORD);
        showRecordingsTab();
        // Three rows: the two seeded schedules plus the one added.
        assertTrue(app.await(5000, () -> rows().getItemCount() == 3 && rows().peek(0) != null));

        app.touch("recycler_view_recording", 0);
        app.tap("button_record");
        assertEquals(app.app().getString(R.string.cancel_recording), text("button_record_cancel"));
        app.tap("button_record_cancel");
        // The server drops the schedule first; the button label then changes back to record once
        // the app hears of it.
        assertTrue(app.await(5000, () -> !scheduled().contains(s)));
        assertTrue(app.await(3000, () -> text("button_record").equals(app.app().getString(R.string.record))));
        app.back();
        // Back on the list, the cancelled row is gone and 3 rows become 2.
        assertTrue(app.await(5000, () -> rows().getItemCount() == 2));
    }

    @Test
    public void swipesAwayWithUndoAndDeletesWhenTheSnackbarGoes() {
        List<StandInServer.Schedule> added = scheduleFirst(2);
        StandInServer.Schedule first = added.get(0), second = added.get(1);
        app.signIn(DVR, PASSWORD);
        showRecordingsTab();
        // Four rows: the two seeded schedules plus the two added.
        assertTrue(app.await(5000, () -> rows().getItemCount() == 4 && rows().peek(0) != null));
        String title = rows().peek(0).getTitle();

        app.swipe("recycler_view_recording", 0);
        assertEquals(3, rows().getItemCount());
        // The swiped row leaves the adapter before any server call, so the second added schedule
        // moves up to row 0.
        assertEquals(second.id, rows().peek(0).getId());
        assertEquals(app.app().getString(R.string.recording_deleted, title), text("snackbar_text"));
        assertTrue(scheduled().contains(first)); // not yet: Undo may still bring it back

        app.swipe("recycler_view_recording", 0); // a second swipe takes the first one for good
        assertTrue(app.await(5000, () -> !scheduled().contains(first)));
        assertEquals(2, rows().getItemCount());
        app.tap("snackbar_action");
        // Undo applies to the last swipe only, so the second schedule returns while the first
        // stays deleted.
        assertTrue(app.await(3000, () -> rows().getItemCount() == 3 && rows().peek(0).getId() == second.id));
        assertTrue(scheduled().contains(second));

        ((androidx.recyclerview.widget.RecyclerView) app.view("recycler_view_recording")).scrollToPosition(0); // the row came back above the top
        app.pump(300);
        app.swipe("recycler_view_recording", 0);
        assertTrue(app.await(6000, () -> !scheduled().contains(second))); // the snackbar times out
        assertEquals(2, rows().getItemCount());
    }
}
