// Stand-in for the Google Cast framework (not the real library), for the app to run here.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.StandInReceiver;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Session life cycle against the stand-in device; every listener call is posted to the main looper. */
public class SessionManager {
    static final int NONE = 0, STARTING = 1, CONNECTED = 2;
    private interface Call { void on(SessionManagerListener<Session> l, CastSession s); }
    private final CastContext context;
    private final Map<SessionManagerListener<?>, Class<?>> listeners = new ConcurrentHashMap<>();
    private CastSession current;
    int phase = NONE;
    SessionManager(CastContext context) { this.context = context; }
    public CastSession getCurrentCastSession() { return current; }
    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
        if (listener != null && type != null) listeners.put(listener, type);
    }
    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> l, Class<T> type) {
        if (l != null) listeners.remove(l);
    }
    /** stopCasting true also closes the receiver app (its media is gone); false leaves it playing. */
    public void endCurrentSession(boolean stopCasting) { end(stopCasting, 0); }
    @SuppressWarnings("unchecked")
    private void fire(final CastSession s, final Call call) {
        for (Map.Entry<SessionManagerListener<?>, Class<?>> e : listeners.entrySet()) {
            if (!e.getValue().isInstance(s)) continue;
            final SessionManagerListener<Session> l = (SessionManagerListener<Session>) e.getKey();
            StandInReceiver.post(() -> { if (listeners.containsKey(l)) call.on(l, s); });
        }
    }
    private void enter(int newPhase, CastSession s) { phase = newPhase; current = s; context.updateCastState(); }
    private static CastSession newSession() {
        return new CastSession("stand-in-session-" + (++StandInCastDevice.sessionCount), StandInCastDevice.device());
    }
    /** The user picked the device (cast button or StandInCastDevice.connect()). */
    boolean start() {
        if (current != null || !StandInCastDevice.available) return false;
        final CastSession s = newSession();
        fire(s, SessionManagerListener::onSessionStarting);
        enter(STARTING, s);
        StandInReceiver.postDelayed(() -> {
            if (current != s || phase != STARTING) return;
            fire(s, (l, x) -> l.onSessionStarted(x, x.getSessionId()));
            StandInReceiver.attach(s.getRemoteMediaClient());
            enter(CONNECTED, s);
        }, StandInCastDevice.CONNECT_MS);
        return true;
    }
    void end(boolean stopCasting, int error) {
        final CastSession s = current;
        if (s == null) return;
        fire(s, SessionManagerListener::onSessionEnding);
        StandInReceiver.post(() -> {  // after onSessionEnding, so the app can still read the position
            StandInReceiver.detach(s.getRemoteMediaClient());
            if (stopCasting) StandInReceiver.stopApp();
        });
        fire(s, (l, x) -> l.onSessionEnded(x, error));
        enter(NONE, null);
    }
    /** At CastContext creation: rejoin the session this app left running on the receiver. */
    void resumeOnStart() {
        if (!StandInCastDevice.sessionOnReceiver || !StandInCastDevice.available) return;
        StandInCastDevice.sessionOnReceiver = false;
        CastSession s = newSession();
        StandInReceiver.attach(s.getRemoteMediaClient());
        enter(CONNECTED, s);
    }
}
