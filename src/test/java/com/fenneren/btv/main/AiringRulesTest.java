/*
 * Checks the AiringManager rules that the main screen relies on, with each test signing in afresh
 * through AppDriver. The first test covers airing pages aligned to 8-hour windows and fetched on
 * demand. The second covers turning the older kept-stations preference into excluded stations, and
 * how exclusion filters the local lineup. The third checks that each lineup's live airings line up
 * with its stations in order.
 */
package com.fenneren.btv.main;

import static com.fenneren.btv.main.MainScreenTest.PASSWORD;
import static com.fenneren.btv.main.MainScreenTest.USER;
import static com.fenneren.btv.main.MainScreenTest.airingIdOnAir;
import static com.fenneren.btv.main.MainScreenTest.callsigns;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.solrarel.AiringManager;
import com.fenneren.btv.AppDriver;
import com.fenneren.btv.StandInEnv;
import com.fenneren.btv.activity.MainActivity;
import com.fenneren.btv.api.model.Airing;
import com.fenneren.btv.api.model.Station;
import com.fenneren.btv.util.PreferencesHelper;
import java.util.List;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The lineup rules the main screen rests on: 8-hour airing pages, station exclusion, the live airing of each station. */
@RunWith(RobolectricTestRunner.class)
public class AiringRulesTest {
    /**
     * One hour in milliseconds, the unit of every page offset below.
     */
    private static final long HOUR = 3600_000L;

    /**
     * Runs once, before any test instance builds its AppDriver.
     */
    @BeforeClass
    public static void server() {
        StandInEnv.server();
    }

    private final AppDriver app = new AppDriver();

    @After
    public void close() {
        app.close();
        // Both station preferences are removed after every test, so a migration or exclusion left
        // by one test cannot change the lineup another test sees.
        PreferencesHelper.remove("excluded_stations");
        PreferencesHelper.remove("customized_stations");
    }

    @Test
    public void airingsArePagedInEightHourWindowsLoadedOnce() {
        app.signIn(USER, PASSWORD);
        long now = System.currentTimeMillis();
        // The page start is expected to be the start of the 8-hour window holding now. For
        // example, if now is 10:00 and pages start at 08:00, the page is 08:00.
        long page = AiringManager.INSTANCE.getLastSyncTime(now);
        assertTrue(page <= now && now < page + 8 * HOUR);
        // The current page came with the lineup; earlier times ask for the current page.
        assertEquals(0, AiringManager.INSTANCE.fetchSolrarelAt(now - 10 * HOUR));
        // Two pages past the current one: with a page at 08:00, the third starts at 00:00 the next
        // day.
        long third = page + 16 * HOUR;
        // Nothing from the third page is held before it is fetched.
        assertNull(AiringManager.INSTANCE.getAiringAtMillis(101, third + 5 * HOUR));
        // A time in a page that is not loaded yields that page's start, whether the time is 5
        // hours or 1 ms into the page.
        assertEquals(third, AiringManager.INSTANCE.fetchSolrarelAt(third + 5 * HOUR));
        assertEquals(third, AiringManager.INSTANCE.fetchSolrarelAt(third + 1));
        // The fetch finishes asynchronously. A return of 0 is what the test reads as the page
        // being loaded, the same value given at the top for the current page.
        assertTrue(app.await(10000, () -> AiringManager.INSTANCE.fetchSolrarelAt(third) == 0));
        assertNotNull(AiringManager.INSTANCE.getAiringAtMillis(101, third));
        assertNotNull(AiringManager.INSTANCE.getAiringAtMillis(101, third + 7 * HOUR));
        // The third page's last hour is present, but 9 hours in falls into the fourth page, which
        // was never fetched.
        assertNull(AiringManager.INSTANCE.getAiringAtMillis(101, third + 9 * HOUR));
    }

    @Test
    public void exclusionFiltersTheLocalLineupAndExcludingAllMeansNone() throws Exception {
        // Set before sign-in so that conversion of the old setting happens during sign-in.
        PreferencesHelper.putString("customized_stations", "101,103");
        app.signIn(USER, PASSWORD);
        // An older kept-stations setting becomes the excluded stations, once.
        assertEquals(List.of("KLKA", "WLKC"), callsigns(AiringManager.INSTANCE.getLocalLineup().getStations()));
        // Keeping 101 and 103 out of the local 101 to 104 leaves 102 and 104 excluded.
        assertEquals("102,104", PreferencesHelper.getString("excluded_stations", null));
        assertFalse(PreferencesHelper.hasKey("customized_stations"));

        // The full lineup ignores exclusions, so index 3 is the fourth local station, WLKD.
        List<Station> full = AiringManager.INSTANCE.getFullLocalLineup().getStations();
        // The new list replaces the migrated exclusions rather than adding to them, so KLKB
        // returns.
        AiringManager.INSTANCE.setExcludedStations(List.of(full.get(3)));
        assertEquals(List.of("KLKA", "KLKB", "WLKC"), callsigns(AiringManager.INSTANCE.getLocalLineup().getStations()));
        assertEquals(List.of("NTNL"), callsigns(AiringManager.INSTANCE.getNationalLineup().getStations()));
        assertEquals(List.of(full.get(3)), AiringManager.INSTANCE.getExcludedStations());

        // Excluding every station is treated as excluding none. The lineup is full again and the
        // preference key is removed rather than saved.
        AiringManager.INSTANCE.setExcludedStations(full);
        assertEquals(full, AiringManager.INSTANCE.getLocalLineup().getStations());
        assertFalse(PreferencesHelper.hasKey("excluded_stations"));
    }

    @Test
    public void eachStationsLiveAiringIsTheOneOnAirInLineupOrder() {
        app.signIn(USER, PASSWORD);
        assertTrue(app.current() instanceof MainActivity);
        // The lineup names are the strings getLineup accepts for the three guide tabs.
        for (String lineup : new String[] {"local", "national", "community"}) {
            List<Station> stations = AiringManager.INSTANCE.getLineup(lineup).getStations();
            List<Airing> live = AiringManager.INSTANCE.getLiveSolrarelFor(AiringManager.INSTANCE.getLineup(lineup));
            assertEquals(stations.size(), live.size());
            for (int i = 0; i < stations.size(); i++) {
                // Live airings follow the lineup's station order one for one. Each matches the
                // server's airing on air now.
                assertEquals(stations.get(i).getId(), live.get(i).getStationId());
                assertEquals(airingIdOnAir(stations.get(i).getId()), live.get(i).getId());
                assertTrue(AiringManager.INSTANCE.isOnAir(live.get(i)));
            }
        }
    }
}
