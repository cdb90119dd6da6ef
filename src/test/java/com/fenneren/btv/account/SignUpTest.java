/*
 * Tests sign-up from a served zip code through to MainActivity and the server's stored user. It
 * also checks how client-side and server-side input errors are shown. Addresses get a
 * System.nanoTime() suffix so repeated runs against the same server never collide with an account
 * created earlier.
 */
package com.fenneren.btv.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import app.auth.AuthManager;
import app.resids.StringIds;
import com.fenneren.btv.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: sign-up with e-mail and password from a served zip code. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends AccountBase {
    private void submit(String email, String password) {
        app.type("edit_email", email);
        app.type("edit_password", password);
        app.tap("button_email_auth");
    }

    @Test
    public void signUpCreatesTheUserSignsInAndOpensTheMainScreen() {
        // The unique suffix keeps the server from answering "has already been taken".
        String email = "new" + System.nanoTime() + "@example.com";
        toSignUp("30302");
        submit(email, "secret34");
        assertTrue(app.texts(), app.await(15000, () -> app.current() instanceof MainActivity));
        // The zip code entered on the zip screen must reach the server's record of the new user.
        assertEquals("30302", server.user(email).zipcode);
        assertEquals(email, AuthManager.INSTANCE.getCurrentUser().getEmail());
    }

    /** A bad e-mail is refused on the form; the server's field errors (short password, taken e-mail) show inline, with no dialog. */
    @Test
    public void badInputIsRefusedAndTheServersFieldErrorsShowInline() {
        String email = "short" + System.nanoTime() + "@example.com";
        toSignUp("30301");
        // "someone@example" is caught by the form itself, with no request sent.
        submit("someone@example", "secret34");
        assertEquals(string(StringIds.error_invalid_email), text("text_error_email"));
        // Sign-up has no client-side length dialog, so "abc" reaches the server and its field
        // error is shown instead.
        submit(email, "abc");
        // The wait covers the asynchronous server response.
        assertTrue(app.await(10000, () -> app.view("text_error_password").getVisibility() == View.VISIBLE));
        assertEquals("is too short (minimum is 6 characters)", text("text_error_password"));
        // The previous inline e-mail error must be cleared when the password error arrives.
        assertEquals(View.GONE, app.view("text_error_email").getVisibility());
        // A rejected sign-up must not create the account.
        assertNull(server.user(email));
        submit("dvr@example.com", "secret34");
        assertTrue(app.await(10000, () -> app.view("text_error_email").getVisibility() == View.VISIBLE));
        assertEquals("has already been taken", text("text_error_email"));
        assertNull(app.dialog());
        // After server-side field errors the button stays enabled for another attempt.
        assertTrue(app.view("button_email_auth").isEnabled());
    }
}
