/*
 * Drives the main screen from launch or sign-in and checks what it shows against AiringManager,
 * MediaPlaybackController and the server. It covers lineup loading with a retry after a failed
 * request, and the guide's station strip, time row, later hours and other lineups. It also covers
 * the live tab's pager, a station exclusion that survives a restart, and the program info dialog
 * for a blacked-out airing. USER, PASSWORD, callsigns and airingIdOnAir are package-private so
 * AiringRulesTest can import them statically.
 */
package com.fenneren.btv.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import app.resids.DimenIds;
import app.resids.StringIds;
import app.solrarel.AiringManager;
import app.solrarel.MediaPlaybackController;
import com.fenneren.btv.AppDriver;
import com.fenneren.btv.StandInEnv;
import com.fenneren.btv.activity.MainActivity;
import com.fenneren.btv.api.model.Airing;
import com.fenneren.btv.api.model.Station;
import com.fenneren.btv.util.AppUtils;
import com.fenneren.btv.util.PreferencesHelper;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen's jobs, each from launch and sign-in against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    static final String USER = "dvr@example.com", PASSWORD = "secret12";
    private static final long HOUR = 3600_000L;

    @BeforeClass
    public static void server() {
        StandInEnv.server();
    }

    private final AppDriver app = new AppDriver();
    /**
     * Airing id blacked out by the info test. Otherwise it stays 0, and close() passes it with a
     * null message to clear any blackout.
     */
    private int blackedOut;

    @After
    public void close() {
        app.close();
        PreferencesHelper.remove("excluded_stations");
        StandInEnv.server().setBlackout(blackedOut, null);
    }

    /**
     * Turns stations into callsigns in the same order, so whole lineups compare as one list.
     */
    static List<String> callsigns(List<Station> stations) {
        List<String> out = new ArrayList<>();
        for (Station s : stations) {
            out.add(s.getCallsign());
        }
        return out;
    }

    /**
     * airingIdAt takes seconds, hence the division of the current milliseconds by 1000.
     */
    static int airingIdOnAir(int stationId) {
        return StandInEnv.server().airingIdAt(stationId, System.currentTimeMillis() / 1000);
    }

    /**
     * The view under the id must be a TextView, or the cast throws.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Reads only the children the group currently holds. A plain TextView child gives its own
     * text, while any other child gives its text_callsign. This lets one helper read both guide
     * cells and station strip rows.
     */
    private List<String> shownTexts(String idName) {
        ViewGroup group = app.view(idName);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            out.add(child instanceof TextView ? ((TextView) child).getText().toString() : text(child, app.id("text_callsign")));
        }
        return out;
    }

    @Test
    public void lineupLoadsAtSignInAndAgainOnRetryAfterAFailure() {
        // Exactly one lineup request fails, so sign-in shows the error and the retry then
        // succeeds.
        StandInEnv.server().failNext("GET /user/lineup", 1);
        app.launch();
        app.link("textGreeting", 0);
        app.type("edit_email", USER);
        app.type("edit_password", PASSWORD);
        app.tap("button_email_auth");
        assertTrue(app.await(20000, () -> app.dialog() != null));
        assertTrue(app.texts().contains(app.app().getString(StringIds.error_lineup)));
        // After the failed load the manager stays uninitialized instead of holding a partial
        // lineup.
        assertFalse(AiringManager.INSTANCE.isInitialized());

        // -1 is Android's positive dialog button, which here retries the lineup load.
        app.dialogButton(-1);
        assertTrue(app.await(20000, () -> app.current() instanceof MainActivity));
        assertEquals(List.of("KLKA", "KLKB", "WLKC", "WLKD"), callsigns(AiringManager.INSTANCE.getLocalLineup().getStations()));
        // Each station's live airing must be the one the server has on air now.
        for (Station s : AiringManager.INSTANCE.getStations()) {
            assertEquals(airingIdOnAir(s.getId()), AiringManager.INSTANCE.getLiveAiring(s.getId()).getId());
        }
    }

    @Test
    public void guideShowsTheLineupPagesLaterTimesOpensInfoAndWatchesStations() {
        app.signIn(USER, PASSWORD);
        // Tab 1 is the guide, tab 2 the national lineup and tab 3 the community lineup.
        app.tab(1);
        RecyclerView strip = app.view("recycler_view_station");
        assertEquals(4, strip.getAdapter().getItemCount());
        assertEquals(List.of("KLKA", "KLKB", "WLKC"), shownTexts("recycler_view_station").subList(0, 3));
        long now = System.currentTimeMillis();
        // The first time cell is now rounded down to the half hour, e.g. 2:47 PM gives 2:30PM.
        assertEquals(new SimpleDateFormat("h:mma", Locale.US).format(new Date(now - now % 1800_000)),
                text(((ViewGroup) app.view("recycler_view_time")).getChildAt(0), app.id("text_time")));
        Airing live = AiringManager.INSTANCE.getLiveAiring(101);
        assertEquals(airingIdOnAir(101), live.getId());
        assertEquals(live.getProgram().getTitle(), shownTexts("view_guide").get(0));

        // Touching the first guide cell opens the info dialog for the live airing. Back must close
        // it again.
        app.touch("view_guide", 0);
        assertEquals(live.getProgram().getTitle(), text(app.dialog().getWindow().getDecorView(), app.id("text_title")));
        app.back();
        assertNull(app.dialog());

        app.touch("recycler_view_station", 1);
        // Row 1 of the strip is station 102, and touching it makes it the current media.
        assertTrue(app.await(5000, () -> AiringManager.INSTANCE.findStation(102).equals(MediaPlaybackController.INSTANCE.getCurrentMedia())));

        // An hour into the page after next: never loaded with the lineup, reached an hour of rows at a time.
        long later = AiringManager.INSTANCE.getLastSyncTime(now) + 17 * HOUR;
        // 17 hours past the page start is one hour into the third page, which is not held yet.
        assertNull(AiringManager.INSTANCE.getAiringAtMillis(101, later));
        // One guide row is its height plus the gap, and each step scrolls two rows. Up to 30
        // steps, each waiting 500 ms, run until the airing at that time is loaded and its title is
        // on screen.
        int row = app.app().getResources().getDimensionPixelSize(DimenIds.guideRowHeight)
                + app.app().getResources().getDimensionPixelSize(DimenIds.guideRowGap);
        java.util.function.BooleanSupplier shown = () -> AiringManager.INSTANCE.getAiringAtMillis(101, later) != null
                && shownTexts("view_guide").contains(AiringManager.INSTANCE.getAiringAtMillis(101, later).getProgram().getTitle());
        for (int i = 0; i < 30 && !app.await(500, shown); i++) {
            app.scroll("view_guide", row * 2);
        }
        assertTrue(app.texts(), shown.getAsBoolean());

        app.tab(2);
        assertEquals(List.of("NTNL"), shownTexts("recycler_view_station"));
        assertEquals(AiringManager.INSTANCE.getLiveAiring(190).getProgram().getTitle(), shownTexts("view_guide").get(0));
        app.tab(3);
        assertEquals(List.of("LKCM"), shownTexts("recycler_view_station"));
    }

    @Test
    public void liveTabHasAPagePerStationAndFollowsThePlayingStation() {
        app.signIn(USER, PASSWORD);
        ViewPager pager = app.view("live_pager");
        // The pager has one page per local station.
        assertEquals(4, pager.getAdapter().getCount());
        app.tab(1);
        app.touch("recycler_view_station", 2);
        app.tab(0);
        // Choosing strip row 2 in the guide moves the live pager to the same index. The page is
        // found by that index as its tag.
        assertEquals(2, pager.getCurrentItem());
        View page = pager.findViewWithTag(2);
        assertEquals(AiringManager.INSTANCE.getLiveAiring(103).getProgram().getTitle(), text(page, app.id("text_title")));
        assertTrue(text(page, app.id("text_attributes")).contains("WLKC"));
    }

    @Test
    public void excludedStationLeavesGuideAndLineupAndStaysExcludedAfterARestart() throws Exception {
        app.signIn(USER, PASSWORD);
        app.menu("menu_channels");
        // Row 1 of the channel list is KLKB. Saving removes it from the lineup and from the guide
        // strip.
        app.touch("list_channels", 1);
        app.menu("menu_save");
        assertEquals(List.of("KLKA", "WLKC", "WLKD"), callsigns(AiringManager.INSTANCE.getLocalLineup().getStations()));
        app.tab(1);
        assertEquals(3, ((RecyclerView) app.view("recycler_view_station")).getAdapter().getItemCount());
        assertFalse(shownTexts("recycler_view_station").contains("KLKB"));

        // The exclusion is expected to come back from storage after the restart.
        app.restart();
        assertTrue(app.await(20000, () -> app.current() instanceof MainActivity));
        assertEquals(List.of("KLKA", "WLKC", "WLKD"), callsigns(AiringManager.INSTANCE.getLocalLineup().getStations()));

        app.menu("menu_channels");
        // Save stays enabled while at least one station is kept, and turns off once all four are
        // deselected.
        for (int row : new int[] {0, 2, 3}) {
            assertTrue(app.menuItem("menu_save").isEnabled());
            app.touch("list_channels", row);
        }
        assertFalse(app.menuItem("menu_save").isEnabled());
    }

    @Test
    public void programInfoShowsTheAiringTheServerSent() {
        // Stored in the field so close() clears this blackout after the test.
        blackedOut = airingIdOnAir(101);
        StandInEnv.server().setBlackout(blackedOut, "Not shown in your area.");
        app.signIn(USER, PASSWORD);
        app.tab(1);
        app.touch("view_guide", 0);
        View dialog = app.dialog().getWindow().getDecorView();
        // The warning is the server's blackout message, which arrives up to 5 seconds after the
        // dialog opens.
        assertTrue(app.await(5000, () -> text(dialog, app.id("text_warning")).equals("Not shown in your area.")));
        Airing airing = AiringManager.INSTANCE.getLiveAiring(101);
        assertEquals(airing.getProgram().getTitle(), text(dialog, app.id("text_title")));
        String attributes = text(dialog, app.id("text_attributes"));
        // Attributes begin with the channel number and callsign, and include the start time as
        // AppUtils formats it.
        assertTrue(attributes, attributes.startsWith("2.1 KLKA") && attributes.contains(AppUtils.formatStartTime(airing.getStartTime())));
        String description = ((TextView) ((ViewGroup) dialog.findViewById(app.id("layout_description"))).getChildAt(0)).getText().toString();
        assertTrue(description, description.endsWith(airing.getProgram().getDescription()));
        // No program action is offered for this airing.
        assertEquals(View.GONE, dialog.findViewById(app.id("view_program_action")).getVisibility());
    }
}
