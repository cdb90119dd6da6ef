package com.fenneren.btv.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Address;
import android.support.v4.media.session.PlaybackStateCompat;
import app.location.LocationTracker;
import app.solrarel.MediaPlaybackController;
import com.fenneren.btv.AppDriver;
import com.fenneren.btv.StandInEnv;
import com.fenneren.btv.StandInGeocoder;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.server.StandInServer;

/** Live playback waits for the location's authorization in the served market (LocationTracker). */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private static final String EMAIL = "dvr@example.com";
    private static final String CHECKING = "Checking your location…";

    @BeforeClass
    public static void server() {
        StandInEnv.server();
    }

    private final AppDriver app = new AppDriver();
    private final StandInServer server = StandInEnv.server();

    @After
    public void close() {
        app.close();
        // Drops this user's authorization override so the next test starts from the default.
        server.setLocationAuthorization(EMAIL, null);
    }

    private void signIn(String zip) {
        app.signInAt(zip, EMAIL);
    }

    private int state() {
        PlaybackStateCompat s = app.playback();
        return s == null ? -1 : s.getState();
    }

    private void awaitState(int state) {
        assertTrue("state " + state + ", was " + app.playback() + "\n" + app.texts(), app.await(20000, () -> state() == state));
    }

    private StandInServer.Authorization lastAuthorization() {
        List<StandInServer.Authorization> all = server.authorizations(EMAIL);
        // Null when the server was never asked; otherwise the latest request.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** Job 1: at a place in the served market the zip code is authorized and the first station plays live. */
    @Test
    public void inTheMarketLivePlays() {
        signIn("30301");
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        assertEquals("30301", lastAuthorization().zipcode());
        assertTrue(lastAuthorization().authorized());
        // Status 2 follows an authorized zip code; the tests below show 1 for a refusal and -1
        // while the location is unknown.
        assertEquals(2, LocationTracker.INSTANCE.getStatus());
    }

    /** Job 2: outside the market the server refuses: live shows where it may be watched, a recording still plays. */
    @Test
    public void outsideTheMarketLiveIsProhibitedRecordingsPlay() {
        signIn("10001");
        awaitState(PlaybackStateCompat.STATE_ERROR);
        assertEquals(1, LocationTracker.INSTANCE.getStatus());
        assertTrue(app.texts(), app.await(3000, () -> app.texts().contains("is only available inside the")));
        app.recording(0);
        ((android.view.View) app.dialog().getWindow().getDecorView().findViewById(app.id("button_watch"))).performClick();
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        assertTrue(MediaPlaybackController.INSTANCE.isRecording());
    }

    /** Job 3: the permission refused leaves live waiting on the location; granted later it plays, and location switched off waits again. */
    @Test
    public void refusedOrSwitchedOffLiveWaitsForTheLocation() throws Exception {
        app.location(33.749, -84.388, "30301");
        app.signIn(EMAIL, "secret12");
        // With the permission refused, live waits on the location and never reaches playing.
        app.deny();
        assertTrue(app.texts(), app.await(10000, () -> app.texts().contains(CHECKING)));
        assertEquals(-1, LocationTracker.INSTANCE.getStatus());

        app.grant();
        // The grant is taken up at the next start.
        app.restart();
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        app.locationOff();
        assertEquals(-1, LocationTracker.INSTANCE.getStatus());
        assertTrue(app.texts(), app.await(10000, () -> app.texts().contains(CHECKING)));
    }

    private static Address address(String country, String zip) {
        Address a = new Address(Locale.US);
        a.setCountryCode(country);
        a.setPostalCode(zip);
        return a;
    }

    /**
     * Counts moves so that each fix's elapsed time lies 660 s, or 11 minutes, past the previous
     * one, beyond the tracker's 10-minute interval.
     */
    private int moves;

    private void moveTo(double latitude, Address... addresses) {
        StandInGeocoder.setAddresses(Arrays.asList(addresses));
        android.location.LocationManager lm = app.app().getSystemService(android.location.LocationManager.class);
        android.location.Location l = new android.location.Location(android.location.LocationManager.NETWORK_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(-84.388);
        l.setTime(System.currentTimeMillis());
        // The tracker asks for a fix every 10 minutes: each place is reported as the next one.
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos() + ++moves * 660_000_000_000L);
        org.robolectric.Shadows.shadowOf(lm).simulateLocation(l);
        // Lets the geocoding and the authorization request finish before the asserts.
        app.pump(1500);
    }

    /**
     * The zip code is the first US address's, else the second's; no US address prohibits without asking the
     * server; a US address without zip code counts as unknown and allows; a spot within the rounding of the
     * last authorized one is not looked up again.
     */
    @Test
    public void zipCodeAndStatusRules() {
        signIn("30301");
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        // Baseline number of server lookups; each move below adds at most one.
        int asked = server.authorizations(EMAIL).size();

        // The CA address is skipped; the first US address supplies the zip code.
        moveTo(33.8, address("CA", "M5V"), address("US", "10001"));
        assertEquals("10001", lastAuthorization().zipcode());
        assertEquals(1, LocationTracker.INSTANCE.getStatus());
        awaitState(PlaybackStateCompat.STATE_ERROR);

        // 33.8002 rounds to the same spot as 33.8, so no new lookup is made and the earlier
        // refusal stands although this zip code is in the market.
        moveTo(33.8002, address("US", "30301"));
        assertEquals(asked + 1, server.authorizations(EMAIL).size());
        assertEquals(1, LocationTracker.INSTANCE.getStatus());

        moveTo(33.9, address("US", "30302"), address("US", "10001"));
        assertEquals("30302", lastAuthorization().zipcode());
        assertEquals(2, LocationTracker.INSTANCE.getStatus());

        // No US address: prohibited without asking the server.
        moveTo(34.0, address("CA", "M5V"), address("MX", "01000"));
        assertEquals(1, LocationTracker.INSTANCE.getStatus());
        moveTo(34.1, address("US", null));
        assertEquals(2, LocationTracker.INSTANCE.getStatus());
        // Only 10001 and 30302 were looked up; the move with no US address and the one without a
        // zip code never asked.
        assertEquals(asked + 2, server.authorizations(EMAIL).size());
    }
}
