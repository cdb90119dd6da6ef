// Stand-in for a Cast device and for Google Play services (not the real library), for the app to run here.
// Test hooks for the device side; the media side is media.StandInReceiver. Everything is main-thread only
// and the framework callbacks are posted to the main looper (run it, e.g. ShadowLooper.idleMainLooper(ms)).
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.StandInReceiver;

public final class StandInCastDevice {
    /** Time between onSessionStarting and onSessionStarted (or onSessionStartFailed). */
    static final long CONNECT_MS = 200;
    static boolean playServices, available, sessionOnReceiver;
    static int sessionCount;
    private static String friendlyName = "Stand-in TV";
    private StandInCastDevice() {}
    /** The Play-services host check (GoogleApiAvailability) reports SUCCESS only when present. */
    public static void setPlayServicesPresent(boolean present) { playServices = present; }
    public static boolean isPlayServicesPresent() { return playServices; }
    /** A device shows up (cast state 2) or goes away (state 1; a running session ends, receiver app closed). */
    public static void setDeviceAvailable(boolean isAvailable, String name) {
        available = isAvailable;
        if (name != null) friendlyName = name;
        CastContext c = CastContext.instance;
        if (c == null) return;
        if (!isAvailable) c.getSessionManager().end(true, 0);
        c.updateCastState();
    }
    /**
     * Call before the CastContext exists: the device is available and a session this app joined is still
     * running on it, so CastContext creation finds it CONNECTED (state 4, getCurrentCastSession() non-null).
     * Load its media first with StandInReceiver.senderLoads(...) and run the looper.
     */
    public static void setSessionOnReceiver(String name) { setDeviceAvailable(true, name); sessionOnReceiver = true; }
    /** The user picks the device: onSessionStarting, then after CONNECT_MS onSessionStarted (state 3, 4). */
    public static boolean connect() { return sessions().start(); }
    /** The receiver side ends the session (app closed on the TV): onSessionEnding, onSessionEnded(s, error). */
    public static void disconnect(int error) { sessions().end(true, error); }
    /** Forgets everything: CastContext singleton, device, Play services, receiver media, pending callbacks. */
    public static void reset() {
        CastContext.instance = null;
        playServices = available = sessionOnReceiver = false;
        sessionCount = 0; friendlyName = "Stand-in TV";
        StandInReceiver.reset();
    }
    static CastDevice device() { return new CastDevice(friendlyName); }
    private static SessionManager sessions() {
        if (CastContext.instance == null) throw new IllegalStateException("Cast stand-in: no CastContext yet");
        return CastContext.instance.getSessionManager();
    }
}
