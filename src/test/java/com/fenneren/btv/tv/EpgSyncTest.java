/*
 * Runs the setup screen's guide sync against the server and checks what lands in the TV provider:
 * one channel per lineup station, programs with mapped ratings, and logos. A second sync is
 * checked for how it merges rows, keeping some, updating, replacing, restoring and deleting
 * others. TvSystem.rows returns each row as space-separated column=value pairs starting with _id,
 * and the tests compare and slice those strings.
 */
package com.fenneren.btv.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.tv.TvContract;
import android.media.tv.TvContract.Channels;
import android.media.tv.TvContract.Programs;
import android.net.Uri;
import app.solrarel.AiringManager;
import com.fenneren.btv.AppDriver;
import com.fenneren.btv.StandInEnv;
import com.fenneren.btv.TvSystem;
import com.fenneren.btv.api.model.Station;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The guide sync (EpgSyncWorker) into the TV provider, run by the setup screen, and its merge rules. */
@RunWith(RobolectricTestRunner.class)
public class EpgSyncTest {
    /**
     * The order matters: _id first and end time third, because secondSyncChangesOnlyWhatChanged
     * parses rows by position.
     */
    private static final String[] PROGRAM = {Programs._ID, Programs.COLUMN_START_TIME_UTC_MILLIS, Programs.COLUMN_END_TIME_UTC_MILLIS,
            Programs.COLUMN_TITLE, Programs.COLUMN_EPISODE_DISPLAY_NUMBER, Programs.COLUMN_SEASON_DISPLAY_NUMBER,
            Programs.COLUMN_EPISODE_TITLE, Programs.COLUMN_CONTENT_RATING, Programs.COLUMN_CANONICAL_GENRE};

    @BeforeClass
    public static void server() {
        StandInEnv.server();
    }

    private final AppDriver app = new AppDriver();

    @After
    public void close() throws Exception {
        TvSystem.settle(app);
        app.close();
    }

    private List<String> programs(long channel) {
        return TvSystem.rows(app, TvContract.buildProgramsUriForChannel(channel), PROGRAM);
    }

    private void sync() throws Exception {
        // The setup screen reports its result as text; the sync counts as done only when that text
        // starts with the completion message.
        assertTrue(LiveChannelsTest.setup(app).startsWith("Station update complete"));
    }

    /** One channel a lineup station (name, number, station id), its programs with their ratings, and its logo. */
    @Test
    public void syncWritesTheLineupProgramsAndLogos() throws Exception {
        app.signIn("dvr@example.com", "secret12");
        sync();
        TreeSet<String> expected = new TreeSet<>();
        for (Station s : AiringManager.INSTANCE.getStations()) {
            // Each station should give a channel whose display number is its channel, whose name
            // is its callsign and whose provider data is its id; the TreeSet compares both sides
            // regardless of order.
            expected.add(Channels.COLUMN_DISPLAY_NUMBER + "=" + s.getChannel() + " " + Channels.COLUMN_DISPLAY_NAME + "=" + s.getCallsign()
                    + " " + Channels.COLUMN_INTERNAL_PROVIDER_DATA + "=" + s.getId());
        }
        assertEquals(expected, new TreeSet<>(TvSystem.rows(app, TvContract.buildChannelsUriForInput(TvSystem.INPUT_ID),
                Channels.COLUMN_DISPLAY_NUMBER, Channels.COLUMN_DISPLAY_NAME, Channels.COLUMN_INTERNAL_PROVIDER_DATA)));

        long channel = TvSystem.channel(app, "2.1");
        List<String> programs = programs(channel);
        assertTrue(programs.toString(), programs.size() >= 3);
        // At least one rating must map to the TV rating string for US TV-G, and no column may hold
        // a '/null' piece.
        assertTrue(programs.toString(), programs.stream().anyMatch(p -> p.contains("content_rating=com.android.tv/US_TV/US_TV_G ")));
        assertFalse(programs.toString(), programs.stream().anyMatch(p -> p.contains("/null")));

        ContentResolver resolver = app.app().getContentResolver();
        // The logo arrives later than the rows, so the await retries; an empty stream, or any
        // exception when opening it, counts as not yet.
        assertTrue(app.await(20000, () -> {
            try (InputStream in = resolver.openInputStream(TvContract.buildChannelLogoUri(channel))) {
                return in.read() >= 0;
            } catch (Exception e) {
                return false;
            }
        }));
    }

    /**
     * A second sync keeps what is unchanged, updates a program whose episode title or times changed in
     * place, replaces one whose title changed, restores a deleted one and deletes the channel of a
     * station the lineup no longer has.
     */
    @Test
    public void secondSyncChangesOnlyWhatChanged() throws Exception {
        app.signIn("dvr@example.com", "secret12");
        sync();
        ContentResolver resolver = app.app().getContentResolver();
        long channel = TvSystem.channel(app, "2.1");
        List<String> before = programs(channel);
        List<Long> ids = new ArrayList<>();
        for (String row : before) {
            // Takes _id from each row: the text between the first '=' and the first space.
            ids.add(Long.parseLong(row.substring(row.indexOf('=') + 1, row.indexOf(' '))));
        }
        // the episode title change goes to a program that has one (an update leaves out an empty one), the others to the rows after it
        int e = 0;
        while (before.get(e).contains(Programs.COLUMN_EPISODE_TITLE + "=null")) {
            e++;
        }
        // The other three changes go to the rows after e, wrapping around; with 5 rows and e = 3,
        // ended, retitled and deleted are rows 4, 0 and 1.
        int ended = (e + 1) % before.size(), retitled = (e + 2) % before.size(), deleted = (e + 3) % before.size();
        ContentValues v = new ContentValues();
        v.put(Programs.COLUMN_EPISODE_TITLE, "Old Episode");
        assertEquals(1, resolver.update(TvContract.buildProgramUri(ids.get(e)), v, null, null));
        v.clear();
        // Moves the end one minute earlier; split(" ")[2] is the end-time pair and the part after
        // '=' is its value.
        v.put(Programs.COLUMN_END_TIME_UTC_MILLIS, Long.parseLong(before.get(ended).split(" ")[2].split("=")[1]) - 60000);
        assertEquals(1, resolver.update(TvContract.buildProgramUri(ids.get(ended)), v, null, null));
        v.clear();
        v.put(Programs.COLUMN_TITLE, "Old Title");
        assertEquals(1, resolver.update(TvContract.buildProgramUri(ids.get(retitled)), v, null, null));
        assertEquals(1, resolver.delete(TvContract.buildProgramUri(ids.get(deleted)), null, null));
        v.clear();
        v.put(Channels.COLUMN_INPUT_ID, TvSystem.INPUT_ID);
        v.put(Channels.COLUMN_DISPLAY_NUMBER, "99.1");
        // A channel of the same input whose provider data is 999 as four big-endian bytes, a
        // station the lineup lacks, so the next sync should delete it.
        v.put(Channels.COLUMN_INTERNAL_PROVIDER_DATA, ByteBuffer.allocate(4).putInt(999).array());
        Uri gone = resolver.insert(Channels.CONTENT_URI, v);

        sync();
        List<String> after = programs(channel);
        assertTrue(after.toString(), after.size() >= before.size()); // a later page may have come in meanwhile
        // The channel keeps its id through the second sync.
        assertEquals(channel, TvSystem.channel(app, "2.1"));
        for (int i = 0; i < before.size(); i++) {
            String row = after.get(i);
            // Every column except _id must be back at its first-sync value, including the edited
            // ones.
            assertEquals(before.get(i).substring(before.get(i).indexOf(' ')), row.substring(row.indexOf(' ')));
            // Only the retitled and deleted rows get new ids; the episode-title and end-time
            // changes are updated in place and keep theirs.
            assertEquals(row, i != retitled && i != deleted, row.startsWith("_id=" + ids.get(i) + " "));
        }
        // The channel of the unknown station no longer exists.
        assertTrue(TvSystem.rows(app, gone, Channels._ID).isEmpty());
    }
}
