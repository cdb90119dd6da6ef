/*
 * Tests the status fetched at startup: a server status code, the minimum app version and how each
 * drives the startup activity. The @After method restores an OK status and a minimum of 1.0.0 on
 * the shared server so that a maintenance code or a raised minimum does not leak into later tests.
 * Most tests launch the app and check its dialog, whether startup finishes and what it opened. The
 * last test calls AppUtils.isUpdateRequired directly.
 */
package com.fenneren.btv.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import app.channels.ZipCodeFragment;
import android.widget.TextView;
import app.resids.StringIds;
import app.solrarel.AiringManager;
import com.fenneren.btv.api.model.SystemStatus;
import com.fenneren.btv.api.response.CallException;
import com.fenneren.btv.util.AppUtils;
import com.fenneren.btv.util.EventBusConfig;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the system status fetched at startup. */
@RunWith(RobolectricTestRunner.class)
public class SystemStatusTest extends AccountBase {
    @After
    public void resetStatus() {
        // The reset runs even when a test fails, because @After methods always run.
        server.setSystemStatus(0, "OK");
        server.setMinVersion("1.0.0");
    }

    @Test
    public void okStatusLetsStartupGoOnToTheZipCodeScreen() {
        Activity startup = app.launch();
        app.pump(1000);
        // With an OK status, startup goes on to the zip screen with no dialog.
        assertTrue(screen() instanceof ZipCodeFragment);
        assertEquals(View.VISIBLE, app.view("image_market").getVisibility());
        assertNull(app.dialog());
        assertFalse(startup.isFinishing());
    }

    @Test
    public void statusWithACodeShowsItsMessageAndDismissingFinishes() {
        // A non-zero code makes the app show the server's own message text.
        server.setSystemStatus(3, "Down for maintenance until 6 PM.");
        Activity startup = app.launch();
        assertEquals("Down for maintenance until 6 PM.", dialogMessage());
        app.dialogButton(-1);
        assertTrue(startup.isFinishing());
        // Dismissing a status dialog finishes startup without opening anything, unlike a forced
        // update.
        assertTrue(app.external.isEmpty());
    }

    @Test
    public void forcedUpdateOpensTheStoreAndFinishes() {
        // 1.0.1 is above the app's 1.0.0, so an update is required.
        server.setMinVersion("1.0.1");
        Activity startup = app.launch();
        assertEquals(string(StringIds.update_required), dialogMessage());
        app.dialogButton(-1);
        assertTrue(startup.isFinishing());
        // The store link must end with this app's own package id.
        assertTrue(String.valueOf(lastOpened()), String.valueOf(lastOpened()).endsWith("details?id=" + app.app().getPackageName()));
    }

    /** A status alert that replaces a retry dialog still holds startup once the lineup is ready. */
    @Test
    public void statusAlertOverARetryDialogHoldsStartup() throws Exception {
        app.signIn("basic@example.com", "secret12");
        server.setSystemStatus(3, "Down for maintenance until 6 PM.");
        Activity startup;
        // While this block holds the lock the server cannot answer, so the lineup error's retry
        // dialog is guaranteed to show before the status reply.
        synchronized (server) { // the server answers once the lineup's failure has shown its dialog
            startup = app.restart();
            // Posting the lineup's ErrorEvent with a no-connection CallException produces the
            // retry dialog that the status alert must then replace.
            EventBusConfig.getConfig().post(new AiringManager.ErrorEvent(CallException.Companion.noConnection(null, null)));
        }
        // The wait reads the dialog's message view to confirm the status alert has replaced the
        // retry dialog.
        assertTrue(app.texts(), app.await(10000, () -> app.dialog() != null && "Down for maintenance until 6 PM."
                .equals(((TextView) app.dialog().findViewById(android.R.id.message)).getText().toString())));
        // The pump gives any pending navigation time to happen; startup must still be current and
        // not finishing.
        app.pump(3000);
        assertSame(startup, app.current());
        assertFalse(startup.isFinishing());
    }

    /** The app is version 1.0.0; only a higher minimum, compared part by part on the parts both have, needs an update. */
    @Test
    public void updateIsRequiredOnlyForAHigherMinimumVersion() {
        assertTrue(updateRequired("1.0.1"));
        // "2" and "1.0.0" share only their first part, and 2 > 1 there.
        assertTrue(updateRequired("2"));
        assertTrue(updateRequired("1.1.0"));
        assertFalse(updateRequired("1.0.0"));
        // The first part already decides: 0 < 1, so 0.9.10 does not require an update.
        assertFalse(updateRequired("0.9.10"));
        // 1.0.0 is equal on the three shared parts and the extra ".7" is ignored, so no update is
        // required.
        assertFalse(updateRequired("1.0.0.7"));
    }

    /**
     * The minimum is passed as both version strings, so the result does not depend on which field
     * the check reads.
     */
    private static boolean updateRequired(String min) {
        return AppUtils.isUpdateRequired(new SystemStatus(min, min, new SystemStatus.ServerStatus(0, null)));
    }
}
