/*
 * Tests the e-mail and password sign-in form reached through toSignIn(), covering a successful
 * sign-in, refused credentials and the form's own input checks. The private signIn helper fills
 * both fields before tapping the shared auth button, so each tap submits the values just typed.
 */
package com.fenneren.btv.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import app.auth.AuthManager;
import app.channels.SignInFragment;
import app.resids.StringIds;
import com.fenneren.btv.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: sign-in with e-mail and password. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AccountBase {
    /**
     * Typing comes before the tap because the button's enabled state and the submitted values
     * depend on both fields.
     */
    private void signIn(String email, String password) {
        app.type("edit_email", email);
        app.type("edit_password", password);
        app.tap("button_email_auth");
    }

    @Test
    public void signInLinkOpensTheFormThatSignsIn() {
        toSignIn();
        assertTrue(screen() instanceof SignInFragment);
        assertEquals(string(StringIds.sign_in), text("button_email_auth"));
        signIn(" DVR@example.com ", "secret12");
        assertTrue(app.texts(), app.await(15000, () -> app.current() instanceof MainActivity));
        assertEquals("dvr@example.com", AuthManager.INSTANCE.getCurrentUser().getEmail());
    }

    @Test
    public void wrongPasswordAndUnknownUserGetTheInvalidCredentialsMessage() {
        toSignIn();
        signIn("dvr@example.com", "wrong1234");
        assertEquals(string(StringIds.invalidCredentials), dialogMessage());
        // The dialog is dismissed first so that the button check and the second attempt act on the
        // form rather than on the dialog.
        app.dialogButton(-1);
        assertFalse(AuthManager.INSTANCE.isSignedIn());
        // A refused sign-in must re-enable the button, or the user could not try again.
        assertTrue(app.view("button_email_auth").isEnabled());
        // An unknown address gets the same message as a wrong password, so the two cases cannot be
        // told apart.
        signIn("nobody@example.com", "secret12");
        assertEquals(string(StringIds.invalidCredentials), dialogMessage());
        assertFalse(AuthManager.INSTANCE.isSignedIn());
    }

    /** The form checks the e-mail inline and, for sign-in, the password's 6 to 15 characters in a dialog. */
    @Test
    public void formRefusesABadEmailAndAPasswordOfTheWrongLength() {
        toSignIn();
        // An empty form starts with the button disabled.
        assertFalse(app.view("button_email_auth").isEnabled());
        // "dvr@example" has no dot in its domain, so it is refused inline before any password
        // check.
        signIn("dvr@example", "secret12");
        assertEquals(View.VISIBLE, app.view("text_error_email").getVisibility());
        assertEquals(string(StringIds.error_invalid_email), text("text_error_email"));
        // These are the two boundaries: five characters is one below the minimum of 6, and sixteen
        // is one above the maximum of 15.
        for (String password : new String[]{"abcde", "abcdefghijklmnop"}) {
            signIn("dvr@example.com", password);
            // Entering a valid e-mail hides the earlier inline error even though the password is
            // then refused.
            assertEquals(View.GONE, app.view("text_error_email").getVisibility());
            assertEquals(string(StringIds.error_password_length), dialogMessage());
            app.dialogButton(-1);
        }
        // No refused input may start authentication.
        assertFalse(AuthManager.INSTANCE.isAuthenticating());
    }
}
