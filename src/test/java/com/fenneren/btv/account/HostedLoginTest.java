package com.fenneren.btv.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import app.auth.AuthManager;
import app.channels.SignInFragment;
import app.resids.StringIds;
import com.fenneren.btv.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.server.StandInServer;

/** Job 5: sign-in through the hosted login page (Facebook and Google buttons). */
@RunWith(RobolectricTestRunner.class)
public class HostedLoginTest extends AccountBase {
    @Test
    public void googleSignUpGoesThroughTheHostedLoginAndOpensTheMainScreen() throws Exception {
        toSignUp("30301");
        app.tap("button_google");
        Uri authorize = lastOpened();
        // Drops the query so that only the host and path are compared.
        assertEquals(server.baseUrl() + "/oauth2/authorize", authorize.buildUpon().clearQuery().build().toString());
        assertEquals("localbtv://cognito_signup", authorize.getQueryParameter("redirect_uri"));
        assertEquals("Google", authorize.getQueryParameter("identity_provider"));
        // On sign-up the state carries the typed zip code after "z:"; on sign-in it starts with
        // "u:" instead.
        assertEquals("z:30301", authorize.getQueryParameter("state"));
        app.browser();
        assertTrue(app.texts(), app.await(15000, () -> app.current() instanceof MainActivity));
        String email = server.socialEmail("Google");
        assertEquals(email, AuthManager.INSTANCE.getCurrentUser().getEmail());
        assertEquals("30301", server.user(email).zipcode);
    }

    /** Signing in (no zip code) with an identity that never signed up: users/current answers 403, the form comes back. */
    @Test
    public void hostedSignInWithoutAnAccountIsRefused() throws Exception {
        // An earlier test may have left this identity with a zip code. Here it is cleared so the
        // identity looks like one that never signed up, and the finally block puts it back.
        StandInServer.User earlier = server.user(server.socialEmail("Facebook"));
        String zip = earlier == null ? null : earlier.zipcode;
        if (earlier != null) {
            earlier.zipcode = null;
        }
        try {
            toSignIn();
            app.tap("button_facebook");
            assertTrue(lastOpened().getQueryParameter("state").startsWith("u:"));
            app.browser();
            assertEquals(string(StringIds.error_authentication), dialogMessage());
            assertFalse(AuthManager.INSTANCE.isSignedIn());
            assertTrue(screen() instanceof SignInFragment);
        } finally {
            if (earlier != null) {
                earlier.zipcode = zip;
            }
        }
    }
}
