// Stand-in for the Google Cast framework (not the real library), for the app to run here.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import com.google.android.gms.cast.framework.media.StandInReceiver;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps one shared context built from the OptionsProvider named in the manifest. Its cast state
 * comes from the session manager's phase and whether a device is available, and listeners hear
 * only of changes.
 */
public class CastContext {
    public static final String OPTIONS_PROVIDER_CLASS_NAME_KEY =
            "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";
    static CastContext instance;  // cleared by StandInCastDevice.reset()
    private final CastOptions castOptions;
    private final SessionManager sessionManager = new SessionManager(this);
    private final List<CastStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private int castState;
    private CastContext(Context context) {
        OptionsProvider provider = loadOptionsProvider(context);
        castOptions = provider.getCastOptions(context);
        provider.getAdditionalSessionProviders(context);  // the stand-in has only the Cast session type
        castState = computeCastState();
        sessionManager.resumeOnStart();
    }
    /** Main thread only, like the real one. Reads the OptionsProvider named in the manifest meta-data. */
    public static CastContext getSharedInstance(Context context) {
        // No thread check is made here, unlike the real method, which throws IllegalStateException
        // when called off the main thread.
        if (instance == null) instance = new CastContext(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        return instance;
    }
    private static OptionsProvider loadOptionsProvider(Context context) {
        String name = null;
        try {
            Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            name = meta == null ? null : meta.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY);
            if (name == null) throw new IllegalStateException("Cast stand-in: manifest meta-data "
                    + OPTIONS_PROVIDER_CLASS_NAME_KEY + " (the OptionsProvider class) is missing");
            return (OptionsProvider) Class.forName(name, true, context.getClassLoader()).getDeclaredConstructor().newInstance();
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Cast stand-in: cannot create the OptionsProvider " + name, e);
        }
    }
    public CastOptions getCastOptions() { return castOptions; }
    public SessionManager getSessionManager() { return sessionManager; }
    public int getCastState() { return castState; }
    public void addCastStateListener(CastStateListener listener) { if (listener != null) stateListeners.add(listener); }
    public void removeCastStateListener(CastStateListener listener) { stateListeners.remove(listener); }
    private int computeCastState() {
        int phase = sessionManager.phase;
        if (phase == SessionManager.CONNECTED) return CastState.CONNECTED;
        if (phase != SessionManager.NONE) return CastState.CONNECTING;
        return StandInCastDevice.available ? CastState.NOT_CONNECTED : CastState.NO_DEVICES_AVAILABLE;
    }
    /** Recomputes the state and tells the listeners (posted to the main looper) when it changed. */
    void updateCastState() {
        final int state = computeCastState();
        if (state == castState) return;
        castState = state;
        for (final CastStateListener l : stateListeners) StandInReceiver.post(() -> l.onCastStateChanged(state));
    }
}
