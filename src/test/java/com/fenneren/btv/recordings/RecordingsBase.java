package com.fenneren.btv.recordings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.fenneren.btv.AppDriver;
import com.fenneren.btv.StandInEnv;
import com.fenneren.btv.api.model.Airing;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import stubs.server.StandInServer;

/** What the recordings tests share: the seed's users, the screens' views, and the stand-in server's state put back. */
abstract class RecordingsBase {
    static final String DVR = "dvr@example.com", BASIC = "basic@example.com", PASSWORD = "secret12";

    @BeforeClass
    public static void server() {
        StandInEnv.server();
    }

    final AppDriver app = new AppDriver();
    /**
     * The seed's schedules and each recording's library and deleted flags. They are taken before
     * each test and put back after it.
     */
    private final List<StandInServer.Schedule> schedules = new ArrayList<>();
    private final Map<StandInServer.Recording, Boolean[]> recorded = new HashMap<>();

    @Before
    public void keep() {
        StandInServer.User u = StandInEnv.server().user(DVR);
        schedules.addAll(u.schedules);
        for (StandInServer.Recording r : StandInEnv.server().recordings(DVR)) {
            // Keyed by the recording object itself, so close() writes the old flags back onto the
            // same instances.
            recorded.put(r, new Boolean[] {r.library, r.deleted});
        }
    }

    @After
    public void close() {
        app.close();
        StandInServer server = StandInEnv.server();
        server.failNext("GET /recordings/scheduled", 0);
        // Holds the server's monitor, so code that also locks it never sees the schedules cleared
        // and not yet refilled.
        synchronized (server) {
            StandInServer.User u = server.user(DVR);
            u.schedules.clear();
            // The same Schedule objects go back, in their seed order.
            u.schedules.addAll(schedules);
            u.scheduleRecordings = true;
            recorded.forEach((r, was) -> {
                r.library = was[0];
                r.deleted = was[1];
            });
        }
    }

    static List<StandInServer.Schedule> scheduled() {
        return StandInEnv.server().scheduledRecordings(DVR);
    }

    /** The server's schedule made after the seed's, or null. */
    StandInServer.Schedule added() {
        for (StandInServer.Schedule s : scheduled()) {
            // The first schedule not among the seed's; if there are several, only the first found
            // is returned.
            if (!schedules.contains(s)) {
                return s;
            }
        }
        return null;
    }

    String text(String idName) {
        return ((TextView) app.view(idName)).getText().toString();
    }

    boolean shown(String idName) {
        // Needs an open dialog.
        View v = app.dialog().findViewById(app.id(idName));
        return v != null && v.isShown();
    }

    /** The guide's cell of an airing, or null when it is not among the cells. */
    View cell(int airingId) throws Exception {
        ViewGroup guide = app.view("view_guide");
        for (int i = 0; i < guide.getChildCount(); i++) {
            if (airing(guide.getChildAt(i)).getId() == airingId) {
                return guide.getChildAt(i);
            }
        }
        return null;
    }

    static Airing airing(View cell) throws Exception {
        // Found by reflection because the cell's class is known only at run time; getMethod finds
        // public methods only.
        java.lang.reflect.Method m = cell.getClass().getMethod("getAiring");
        m.setAccessible(true);
        return (Airing) m.invoke(cell);
    }

    /** Opens the program info of a guide cell's airing, as a tap on it does. */
    void openInfo(int airingId) throws Exception {
        ViewGroup guide = app.view("view_guide");
        app.touch("view_guide", guide.indexOfChild(cell(airingId)));
    }

    /** A series airing in the guide's cells that starts later, is not recorded and is not blacked out. */
    Airing laterSeriesAiring() throws Exception {
        ViewGroup guide = app.view("view_guide");
        for (int i = 0; i < guide.getChildCount(); i++) {
            Airing a = airing(guide.getChildAt(i));
            // More than a minute ahead, so it cannot start during the test. It must be a series
            // airing, so both record choices apply.
            if (a.getStartTime().getTime() > System.currentTimeMillis() + 60_000 && a.isSeries()
                    && !a.getRecordingScheduled() && !a.getBlackout()) {
                return a;
            }
        }
        throw new AssertionError("no later series airing in the guide");
    }

    /** The scheduled-recordings screen's paged rows (the list's second adapter, after the load state row). */
    @SuppressWarnings("unchecked")
    androidx.paging.PagingDataAdapter<com.fenneren.btv.api.model.ScheduledRecording, ?> rows() {
        androidx.recyclerview.widget.RecyclerView list = app.view("recycler_view_recording");
        return (androidx.paging.PagingDataAdapter<com.fenneren.btv.api.model.ScheduledRecording, ?>)
                ((androidx.recyclerview.widget.ConcatAdapter) list.getAdapter()).getAdapters().get(1);
    }

    void showRecordingsTab() {
        com.google.android.material.tabs.TabLayout tabs = app.view("tabs");
        // The recordings tab is the last one.
        app.tab(tabs.getTabCount() - 1);
    }
}
