// Stand-in for the Google Cast framework (not the real library), for the app to run here.
package com.google.android.gms.cast.framework;

import android.content.Context;
import androidx.mediarouter.app.MediaRouteButton;

public final class CastButtonFactory {
    private CastButtonFactory() {}
    /**
     * The button follows the cast state (enabled when a device is there, activated when connected).
     * A click connects to the stand-in device, or stops casting when connected (the real one opens
     * the route chooser / controller dialog instead).
     */
    public static void setUpMediaRouteButton(Context context, final MediaRouteButton button) {
        final CastContext castContext = CastContext.getSharedInstance(context);
        CastStateListener listener = state -> {
            button.setEnabled(state != CastState.NO_DEVICES_AVAILABLE);
            button.setActivated(state == CastState.CONNECTED);
            button.invalidate();
        };
        listener.onCastStateChanged(castContext.getCastState());
        castContext.addCastStateListener(listener);
        button.setOnClickListener(v -> {
            SessionManager sessions = castContext.getSessionManager();
            if (sessions.getCurrentCastSession() == null) sessions.start();
            else sessions.endCurrentSession(true);
        });
    }
}
