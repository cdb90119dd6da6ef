/*
 * Tests the scheduled list's DiffUtil item callback directly, without the app running. Items match
 * by id alone, so a row whose type or library changes stays the same row. Its contents then
 * differ, which makes the adapter bind that row again.
 */
package com.fenneren.btv.recordings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.DiffUtil;
import app.channels.ScheduledRecordingDiff;
import com.fenneren.btv.api.model.Program;
import com.fenneren.btv.api.model.ScheduledRecording;
import com.fenneren.btv.api.model.Station;
import org.junit.Test;

/** The rule the scheduled-recordings list rests on: a row is the same recording by id, and rebinds when its type or library changes. */
public class RecordingRulesTest {
    /**
     * Every recording here uses the same station and title; only type 0 gets the program, so a
     * change of type also changes that field.
     */
    private static ScheduledRecording rec(int id, int type, boolean library) {
        Station station = new Station(104, "WLKD", "11.2", null, null);
        Program program = new Program(11, 2020, "Science Lab Kids", null, null, "3", "1", null, "TV-Y", "SH0011", null, null);
        return new ScheduledRecording(id, type, null, null, 3, library, "Science Lab Kids", "SH0011", station, type == 0 ? program : null, null, null);
    }

    @Test
    public void aScheduledRecordingIsTheSameRowByIdAndChangesWithItsTypeOrLibrary() {
        DiffUtil.ItemCallback<ScheduledRecording> diff = ScheduledRecordingDiff.getDiffCallback();
        // Same id 7 with a different type and library still counts as the same item.
        assertTrue(diff.areItemsTheSame(rec(7, 0, false), rec(7, 1, true)));
        // Ids 7 and 8 with identical fields are different items.
        assertFalse(diff.areItemsTheSame(rec(7, 0, false), rec(8, 0, false)));
        // Two separately built recordings with equal fields count as equal contents.
        assertTrue(diff.areContentsTheSame(rec(7, 0, false), rec(7, 0, false)));
        assertFalse(diff.areContentsTheSame(rec(7, 0, false), rec(7, 1, false)));
        assertFalse(diff.areContentsTheSame(rec(7, 0, false), rec(7, 0, true)));
    }
}
