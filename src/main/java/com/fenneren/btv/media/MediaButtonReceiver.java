/*
 * Forwards hardware media button presses delivered by broadcast to whichever media controller is
 * currently active, and drops them when there is no key event or no controller.
 */
package com.fenneren.btv.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.KeyEvent;

import app.solrarel.MediaPlaybackController;

import kotlin.jvm.internal.Intrinsics;

public final class MediaButtonReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent keyEvent;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // From API 33 the typed getParcelableExtra overload is used; older releases have only the
        // untyped one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent.class);
        } else {
            keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        }
        if (keyEvent != null) {
            MediaControllerCompat activeController = MediaPlaybackController.INSTANCE.getActiveController();
            // With no active controller the key event is ignored rather than queued.
            if (activeController != null) {
                activeController.dispatchMediaButtonEvent(keyEvent);
            }
        }
    }
}
