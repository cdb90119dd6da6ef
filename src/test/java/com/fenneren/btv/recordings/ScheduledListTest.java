package com.fenneren.btv.recordings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.fenneren.btv.R;
import com.fenneren.btv.StandInEnv;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: the scheduled-recordings screen pages through the list, refreshes on a pull, opens the program info, and closes. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledListTest extends RecordingsBase {
    @Test
    public void listsPageByPageRefreshesOnPullAndOpensTheProgramInfo() throws Exception {
        // 70 added to the seed's two schedules gives the 72 rows awaited below.
        StandInEnv.server().scheduleEpisodes(DVR, 104, 70);
        app.signIn(DVR, PASSWORD);
        app.tab(1);
        showRecordingsTab();
        // The count covers all 72 rows at once, though only the first page is loaded.
        assertTrue(app.await(5000, () -> rows().getItemCount() == 72 && rows().peek(0) != null));
        assertEquals("Morning Report", rows().peek(0).getTitle());
        assertNull(rows().peek(71)); // beyond the first load: a placeholder until the list gets there

        RecyclerView list = app.view("recycler_view_recording");
        // Scrolling to the last row makes the pager load the page that holds it.
        list.scrollToPosition(71);
        assertTrue(app.await(5000, () -> rows().peek(71) != null));
        // Row 71 has the same id as the server's schedule at index 71, so paging keeps the
        // server's order.
        assertEquals(scheduled().get(71).id, rows().peek(71).getId());

        list.scrollToPosition(0);
        app.pump(300);
        StandInEnv.server().user(DVR).schedules.remove(0); // another device cancels the first
        app.pull("layout_refresh");
        // Only a pull reloads the list: 72 rows become 71, and the seed's second schedule is now
        // first.
        assertTrue(app.await(5000, () -> rows().getItemCount() == 71 && rows().peek(0) != null && rows().peek(0).getTitle().equals("Kitchen Basics")));

        app.touch("recycler_view_recording", 0);
        assertNotNull(app.dialog());
        assertEquals("Kitchen Basics", text("text_title"));
        // This schedule is a series recording, so its info shows upcoming episodes.
        assertEquals(app.app().getString(R.string.recording_series), text("button_record"));
        assertTrue(shown("text_upcoming_episodes"));

        app.back();
        app.tap("image_close"); // back to the tab shown before
        assertEquals(1, ((com.google.android.material.tabs.TabLayout) app.view("tabs")).getSelectedTabPosition());
    }

    @Test
    public void aFailedLoadShowsTheErrorAndAPullLoadsAgain() throws Exception {
        // Makes the scheduled list's loads fail; failNext with 0 below turns that off again, as
        // the base's close also does.
        StandInEnv.server().failNext("GET /recordings/scheduled", 100);
        app.signIn(DVR, PASSWORD);
        showRecordingsTab();
        RecyclerView list = app.view("recycler_view_recording");
        // After a failed load the list's only child is the load-state row, showing the generic
        // error text, and there are no paged rows.
        assertTrue(app.await(5000, () -> list.getChildCount() == 1
                && app.app().getString(R.string.generic_error).equals(((TextView) ((ViewGroup) list.getChildAt(0)).findViewById(app.id("text_load_state"))).getText().toString())));
        assertEquals(0, rows().getItemCount());

        StandInEnv.server().failNext("GET /recordings/scheduled", 0);
        app.pull("layout_refresh");
        // After a good load the two seeded rows are the list's only two children, so the error row
        // is gone.
        assertTrue(app.await(5000, () -> rows().getItemCount() == 2 && list.getChildCount() == 2));
    }
}
