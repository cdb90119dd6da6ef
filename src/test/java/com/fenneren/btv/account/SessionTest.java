/*
 * Tests that the signed-in session behaves correctly across app restarts, access-token expiry and
 * sign-out. Each test signs in first. It then changes the server's token state or the endpoint
 * system property, and restarts or acts through the menu. Finally it checks three things: the
 * screen the app lands on, the AuthManager singleton's state and the "token" and "user"
 * preferences. The order matters: server changes must happen before the restart so that the
 * restarted app meets them on its first calls.
 */
package com.fenneren.btv.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.auth.AuthManager;
import app.resids.StringIds;
import app.channels.ZipCodeFragment;
import com.fenneren.btv.activity.MainActivity;
import com.fenneren.btv.activity.StartupActivity;
import com.fenneren.btv.util.PreferencesHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: the session across restarts, token refresh and sign-out. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AccountBase {
    /**
     * Both the activity and its shown fragment must match, so startup briefly showing another
     * fragment does not satisfy the wait.
     */
    private boolean zipScreen() {
        return app.current() instanceof StartupActivity && screen() instanceof ZipCodeFragment;
    }

    /** After a restart the stored session is used; its expired access token is refreshed on the first 401. */
    @Test
    public void sessionSurvivesARestartAndRefreshesItsToken() throws Exception {
        app.signIn("dvr@example.com", "secret12");
        // The token is read before expiry so that a different value afterwards proves a new token
        // was stored.
        String token = PreferencesHelper.getString("token", null);
        // Expiring after sign-in but before the restart leaves a stale stored token for the
        // restarted app to reuse.
        server.expireAccessTokens();
        app.restart();
        assertTrue(app.texts(), app.await(15000, () -> app.current() instanceof MainActivity));
        assertEquals("dvr@example.com", AuthManager.INSTANCE.getCurrentUser().getEmail());
        // Reaching MainActivity alone would only show the stored session was reused; a changed
        // token shows the refresh also saved its result.
        assertNotEquals(token, PreferencesHelper.getString("token", null));
    }

    @Test
    public void signOutFromTheMenuClearsTheSessionAndShowsTheZipCodeScreen() {
        app.signIn("basic@example.com", "secret12");
        app.menu("menu_sign_out");
        // The first argument is JUnit's failure message, so a timeout reports the app's texts.
        assertTrue(app.texts(), app.await(5000, this::zipScreen));
        assertFalse(AuthManager.INSTANCE.isSignedIn());
        // Clearing both stored keys, not just the in-memory state, keeps the next restart from
        // restoring the session.
        assertNull(PreferencesHelper.getString("token", null));
        assertNull(PreferencesHelper.getString("user", null));
    }

    /** A refresh that can't reach the sign-in service keeps the session and offers a retry. */
    @Test
    public void refreshWithoutAConnectionKeepsTheSession() throws Exception {
        app.signIn("dvr@example.com", "secret12");
        server.expireAccessTokens();
        // The original value is kept so the finally block can point later tests back at the
        // working endpoint.
        String endpoint = System.getProperty("btv.aws_endpoint");
        System.setProperty("btv.aws_endpoint", "http://127.0.0.1:1"); // a closed port of this machine
        try {
            // The restart runs inside try so the property is restored even when the dialog
            // assertion fails.
            app.restart();
            assertEquals(string(StringIds.error_connection), dialogMessage());
        } finally {
            System.setProperty("btv.aws_endpoint", endpoint);
        }
        // These checks run after the endpoint is restored; the failed refresh alone must not have
        // signed out or dropped the token.
        assertTrue(AuthManager.INSTANCE.isSignedIn());
        assertNotNull(PreferencesHelper.getString("token", null));
        // -1 is DialogInterface.BUTTON_POSITIVE; the retry now reaches the restored endpoint,
        // which is why MainActivity follows.
        app.dialogButton(-1);
        assertTrue(app.texts(), app.await(15000, () -> app.current() instanceof MainActivity));
    }

    @Test
    public void refusedRefreshTokenSignsOut() throws Exception {
        app.signIn("dvr@example.com", "secret12");
        // Revoking the refresh token before expiring the access token makes the refresh after the
        // restart fail with a refusal rather than succeed.
        server.revokeRefreshTokens();
        server.expireAccessTokens();
        app.restart();
        assertTrue(app.texts(), app.await(15000, this::zipScreen));
        assertFalse(AuthManager.INSTANCE.isSignedIn());
        assertNull(PreferencesHelper.getString("token", null));
        // A refused refresh signs out silently, unlike a connection failure, which leaves a retry
        // dialog.
        assertNull(app.dialog());
    }
}
