/*
 * Tests the zip-code screen. It covers how the check button follows the typed zip, a served zip
 * leading to the sign-up form with its market name and images, and an unserved zip leading to a
 * dialog whose button opens a request link carrying the zip.
 */
package com.fenneren.btv.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import app.channels.ZipCodeFragment;
import app.resids.StringIds;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: the zip-code screen. */
@RunWith(RobolectricTestRunner.class)
public class ZipCodeTest extends AccountBase {
    @Test
    public void buttonIsEnabledOnlyForFiveCharacters() {
        app.launch();
        // The two parallel arrays pair each input with the expected button state. " 30301 " has
        // seven characters but five once trimmed, so the button is enabled.
        String[] inputs = {"", "3030", "30301", "303011", " 30301 "};
        boolean[] enabled = {false, false, true, false, true};
        for (int i = 0; i < inputs.length; i++) {
            app.type("editZipCode", inputs[i]);
            // The input is quoted in the failure message so that empty and padded inputs stay
            // visible.
            assertEquals("'" + inputs[i] + "'", enabled[i], app.view("buttonCheckZipCode").isEnabled());
        }
    }

    @Test
    public void servedZipOpensTheSignUpFormWithTheMarket() {
        toSignUp("30301");
        // The greeting must carry the market name served for this zip code.
        assertEquals(string(StringIds.greeting_with_name, "Lakeside Local TV"), text("text_greeting"));
        assertEquals(string(StringIds.sign_up), text("button_email_auth"));
        // the market's images replace the placeholders (the server's logo is square, the placeholder is not)
        assertTrue(app.await(5000, () -> {
            Drawable logo = ((ImageView) app.view("image_logo")).getDrawable();
            return logo != null && logo.getIntrinsicWidth() == logo.getIntrinsicHeight();
        }));
        // This is read without its own wait, relying on the logo's wait just before it.
        Drawable market = ((ImageView) app.view("image_market")).getDrawable();
        assertTrue(market != null && market.getIntrinsicHeight() != 200);
    }

    @Test
    public void unservedZipShowsTheNotServedDialogWithItsRequestLink() {
        app.launch();
        app.type("editZipCode", "99999");
        app.tap("buttonCheckZipCode");
        assertEquals(string(StringIds.zipCodeNotAvailable), dialogMessage());
        app.dialogButton(-1);
        // The request link must carry the rejected zip code as its query value.
        assertEquals("https://www.broadcast.example/?request_zipcode=99999", String.valueOf(lastOpened()));
        // Dismissing the dialog leaves the user on the zip screen.
        assertTrue(screen() instanceof ZipCodeFragment);
    }
}
