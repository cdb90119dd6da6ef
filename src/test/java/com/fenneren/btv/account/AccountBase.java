package com.fenneren.btv.account;

import android.app.Dialog;
import android.net.Uri;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import app.channels.SignInFragment;
import com.fenneren.btv.AppDriver;
import com.fenneren.btv.StandInEnv;
import com.fenneren.btv.activity.StartupActivity;
import org.junit.After;
import org.junit.BeforeClass;
import stubs.server.StandInServer;

/** What the account tests share: the stand-in server, the driver and a few look-ups on the startup screen. */
abstract class AccountBase {
    /**
     * Set once before each test class and shared by all its tests, so users and settings changed
     * on it persist unless a test restores them.
     */
    static StandInServer server;

    final AppDriver app = new AppDriver();

    @BeforeClass
    public static void startServer() {
        server = StandInEnv.server();
    }

    @After
    public void close() {
        app.close();
    }

    String string(int id, Object... args) {
        return app.app().getString(id, args);
    }

    String text(String idName) {
        return ((TextView) app.view(idName)).getText().toString();
    }

    /** The message of the open dialog, once one is open. */
    String dialogMessage() {
        // The dialog may open only after an asynchronous request answers, so this waits up to 10
        // s; on failure the screen's texts go into the message.
        if (!app.await(10000, () -> app.dialog() != null)) {
            throw new AssertionError("no dialog:\n" + app.texts());
        }
        Dialog d = app.dialog();
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** The fragment shown on the startup screen. */
    Fragment screen() {
        // Null when the current activity is not StartupActivity, so instanceof checks on the
        // result come out false instead of throwing.
        return app.current() instanceof StartupActivity
                ? ((StartupActivity) app.current()).getSupportFragmentManager().findFragmentById(app.id("fragment_container")) : null;
    }

    Uri lastOpened() {
        // The data of the most recent external intent; null when nothing has been opened yet.
        return app.external.isEmpty() ? null : app.external.get(app.external.size() - 1).getData();
    }

    /** From launch through a served zip code to the sign-up form. */
    void toSignUp(String zip) {
        app.launch();
        app.type("editZipCode", zip);
        app.tap("buttonCheckZipCode");
        if (!app.await(10000, () -> screen() instanceof SignInFragment)) {
            throw new AssertionError("no sign-up form:\n" + app.texts());
        }
    }

    /** From launch through the zip screen's sign-in link to the sign-in form. */
    void toSignIn() {
        app.launch();
        // Follows the first link in the greeting text.
        app.link("textGreeting", 0);
    }
}
