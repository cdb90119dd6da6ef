/*
 * Checks the password-reset flow. requestCode moves from the sign-in form to the code form, and
 * submit fills that form. The server keeps users for the JVM, so any test that changes a password
 * restores it.
 */
package com.fenneren.btv.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import app.channels.PasswordResetFragment;
import app.resids.StringIds;
import com.fenneren.btv.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: password reset through the user pool's code. */
@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest extends AccountBase {
    /** From the sign-in form's link to the code form, the code requested for the e-mail. */
    private void requestCode(String email) {
        toSignIn();
        app.type("edit_email", email);
        app.link("text_bottom_link", 0);
        assertTrue(screen() instanceof PasswordResetFragment);
        assertEquals(email, text("edit_email"));
        app.tap("button_reset");
        // The code field only becomes visible once the server has accepted the code request.
        assertTrue(app.await(10000, () -> app.view("edit_code").getVisibility() == View.VISIBLE));
    }

    private void submit(String code, String password, String confirm) {
        app.type("edit_code", code);
        app.type("edit_password", password);
        app.type("edit_confirm_password", confirm);
        app.tap("button_update");
    }

    @Test
    public void newPasswordIsSetWithTheCodeAndSignsIn() {
        try {
            requestCode("basic@example.com");
            // A wrong code comes first, so the invalid-code error is checked before the real code
            // from lastResetCode succeeds.
            submit("0000000", "newpass12", "newpass12");
            assertTrue(app.await(10000, () -> app.view("text_error_code").getVisibility() == View.VISIBLE));
            assertEquals(string(StringIds.invalid_code), text("text_error_code"));
            submit(server.lastResetCode("basic@example.com"), "newpass12", "newpass12");
            assertEquals(string(StringIds.password_updated_message), dialogMessage());
            app.dialogButton(-1);
            assertTrue(app.texts(), app.await(15000, () -> app.current() instanceof MainActivity));
            assertEquals("newpass12", server.user("basic@example.com").password);
        } finally {
            // Restores the shared user's password so later tests can still sign in with secret12.
            server.user("basic@example.com").password = "secret12";
        }
    }

    /** The new password must be 6 to 15 characters and confirmed; both errors show at once, before any request. */
    @Test
    public void newPasswordMustHaveTheRightLengthAndBeConfirmed() {
        requestCode("dvr@example.com");
        // "abcde" has 5 characters, one below the minimum, and the confirmation differs. The code
        // error stays GONE because no request is sent.
        submit("123456", "abcde", "abcdf");
        assertEquals(string(StringIds.invalid_password), text("text_error_password"));
        assertEquals(string(StringIds.password_mismatch), text("text_error_confirm_password"));
        assertEquals(View.GONE, app.view("text_error_code").getVisibility());
        // "abcdefghijklmnop" has 16 characters, over the maximum of 15. It matches its
        // confirmation, so only the password error remains.
        submit("123456", "abcdefghijklmnop", "abcdefghijklmnop");
        assertEquals(View.VISIBLE, app.view("text_error_password").getVisibility());
        assertEquals(View.GONE, app.view("text_error_confirm_password").getVisibility());
        assertEquals("secret12", server.user("dvr@example.com").password);
    }

    @Test
    public void codeRequestForAnUnknownOrBadEmailIsRefused() {
        toSignIn();
        app.link("text_bottom_link", 0);
        app.type("edit_email", "nobody@example.com");
        app.tap("button_reset");
        assertEquals(string(StringIds.user_not_found), dialogMessage());
        app.dialogButton(-1);
        // A domain without a dot is rejected on the form itself, and the code field stays hidden.
        app.type("edit_email", "nobody@example");
        app.tap("button_reset");
        assertEquals(string(StringIds.invalid_email), text("text_error_email"));
        assertEquals(View.GONE, app.view("edit_code").getVisibility());
    }
}
