/*
 * Routes commands and state between Robolectric's shadowed media sessions and controllers. Each
 * shadow registers itself in a weak, synchronized map keyed by its real object. Controllers find
 * their session by comparing session tokens. Session setters store the value, call the framework's
 * own setter, and then post the change to every callback of each controller holding the same
 * token. Transport controls and media buttons go the other way: they reflectively call the
 * session's private dispatch methods, which need a caller identity as their first argument.
 */
package com.fenneren.btv;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Plays the system media session service's part under Robolectric (whose shadows keep a session
 * and its controllers apart): a controller reads the state its session set, hears its changes,
 * and its transport controls and media buttons reach the session's callback. Registered in
 * robolectric.properties.
 */
public final class MediaSessionRelay {
    /**
     * Weak keys let a session or controller be collected once a test drops it. Iterating these
     * synchronized maps still needs their own lock, which sessionOf and each take.
     */
    private static final Map<MediaSession, Session> SESSIONS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<MediaController, Controller> CONTROLLERS = Collections.synchronizedMap(new WeakHashMap<>());

    private MediaSessionRelay() {
    }

    /**
     * Tokens are compared by identity (==), not equals. Returns null when no registered session
     * shares the controller's token, for example after release has removed it.
     */
    static Session sessionOf(MediaController controller) {
        synchronized (SESSIONS) {
            for (Map.Entry<MediaSession, Session> e : SESSIONS.entrySet()) {
                if (e.getKey().getSessionToken() == controller.getSessionToken()) {
                    return e.getValue();
                }
            }
        }
        return null;
    }

    /** Hands a controller's command to its session, as the service does: by the session's dispatch methods. */
    static void dispatch(MediaController controller, String name, Class<?>[] types, Object... args) {
        Session s = sessionOf(controller);
        // A command to a missing or released session is dropped silently, with no exception.
        if (s == null || s.released) {
            return;
        }
        try {
            // Prepends the caller identity to the caller's signature. For seekTo, types {long}
            // becomes {RemoteUserInfo, long} and args {pos} becomes {info, pos}.
            Class<?>[] all = new Class<?>[types.length + 1];
            Object[] values = new Object[args.length + 1];
            all[0] = MediaSessionManager.RemoteUserInfo.class;
            // The caller is presented as the session's own package, with this process's pid and
            // uid.
            values[0] = new MediaSessionManager.RemoteUserInfo(s.real.getController().getPackageName(), Process.myPid(), Process.myUid());
            System.arraycopy(types, 0, all, 1, types.length);
            System.arraycopy(args, 0, values, 1, args.length);
            // Needs an exact declared signature. A missing method surfaces as
            // NoSuchMethodException, rethrown as IllegalStateException.
            Method m = MediaSession.class.getDeclaredMethod(name, all);
            m.setAccessible(true);
            m.invoke(s.real, values);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject
        MediaSession real;
        /**
         * Volatile because a session setter may write these while a controller reads them on
         * another thread.
         */
        volatile PlaybackState state;
        volatile MediaMetadata metadata;
        volatile Bundle extras;
        volatile boolean released;

        @Implementation
        protected void __constructor__(Context context, String tag, Bundle sessionInfo) {
            // @Direct runs the framework constructor rather than this shadow, so there is no
            // recursion. The session registers only after the constructor has run.
            reflector(SessionReflector.class, real).__constructor__(context, tag, sessionInfo);
            SESSIONS.put(real, this);
        }

        @Implementation
        protected void setPlaybackState(PlaybackState s) {
            // Stored before the callbacks are posted, so a callback that calls the controller's
            // getter sees the new value.
            state = s;
            reflector(SessionReflector.class, real).setPlaybackState(s);
            each(c -> c.onPlaybackStateChanged(s));
        }

        @Implementation
        protected void setMetadata(MediaMetadata m) {
            metadata = m;
            reflector(SessionReflector.class, real).setMetadata(m);
            each(c -> c.onMetadataChanged(m));
        }

        @Implementation
        protected void setExtras(Bundle e) {
            extras = e;
            reflector(SessionReflector.class, real).setExtras(e);
            each(c -> c.onExtrasChanged(e));
        }

        @Implementation
        protected void release() {
            // A dispatch that looked this Session up before removal still finds the flag and drops
            // the command.
            released = true;
            SESSIONS.remove(real);
            reflector(SessionReflector.class, real).release();
            // Controllers hear of the destruction only after the session is removed, so from then
            // on their getters fall back to the superclass values.
            each(MediaController.Callback::onSessionDestroyed);
        }

        /**
         * Copies the controllers under the lock, then matches them by token outside it. Delivery
         * is only posted, so a test must run the handlers' loopers before the callbacks fire.
         */
        private void each(java.util.function.Consumer<MediaController.Callback> call) {
            List<Controller> list;
            synchronized (CONTROLLERS) {
                list = new ArrayList<>(CONTROLLERS.values());
            }
            for (Controller c : list) {
                if (c.real.getSessionToken() == real.getSessionToken()) {
                    c.post(call);
                }
            }
        }
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void __constructor__(Context context, String tag, Bundle sessionInfo);

        @Direct
        void release();

        @Direct
        void setPlaybackState(PlaybackState state);

        @Direct
        void setMetadata(MediaMetadata metadata);

        @Direct
        void setExtras(Bundle extras);
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        MediaController real;
        /**
         * Each entry is a pair: the callback, then the Handler it is posted on.
         */
        private final List<Object[]> callbacks = new ArrayList<>();

        @Override
        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            CONTROLLERS.put(real, this);
        }

        @Override
        @Implementation
        protected PlaybackState getPlaybackState() {
            // A registered session's stored value wins, even if that value is null. The superclass
            // answers only when no session matches.
            Session s = sessionOf(real);
            return s != null ? s.state : super.getPlaybackState();
        }

        @Override
        @Implementation
        protected MediaMetadata getMetadata() {
            Session s = sessionOf(real);
            return s != null ? s.metadata : super.getMetadata();
        }

        @Override
        @Implementation
        protected Bundle getExtras() {
            Session s = sessionOf(real);
            return s != null ? s.extras : super.getExtras();
        }

        @Override
        @Implementation
        protected void registerCallback(MediaController.Callback callback, Handler handler) {
            super.registerCallback(callback, handler);
            synchronized (callbacks) {
                // A null handler becomes a main-looper Handler, so those callbacks run when the
                // main looper is idled.
                callbacks.add(new Object[] {callback, handler != null ? handler : new Handler(Looper.getMainLooper())});
            }
        }

        @Override
        @Implementation
        protected void unregisterCallback(MediaController.Callback callback) {
            super.unregisterCallback(callback);
            synchronized (callbacks) {
                // Matches by identity and removes every entry for that callback, including
                // duplicates.
                callbacks.removeIf(o -> o[0] == callback);
            }
        }

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent event) {
            // Wraps the key event in an ACTION_MEDIA_BUTTON intent. It returns true even when no
            // session received it.
            dispatch(real, "dispatchMediaButton", new Class<?>[] {Intent.class},
                    new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event));
            return true;
        }

        /**
         * Works on a copy of the list, so a callback that registers or unregisters during delivery
         * does not disturb the loop.
         */
        void post(java.util.function.Consumer<MediaController.Callback> call) {
            List<Object[]> list;
            synchronized (callbacks) {
                list = new ArrayList<>(callbacks);
            }
            for (Object[] o : list) {
                ((Handler) o[1]).post(() -> call.accept((MediaController.Callback) o[0]));
            }
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @RealObject
        MediaController.TransportControls real;

        /**
         * Reads the enclosing-controller reference that javac stores in the inner class's this$0
         * field. It throws IllegalStateException if that field is absent.
         */
        private MediaController controller() {
            try {
                java.lang.reflect.Field f = MediaController.TransportControls.class.getDeclaredField("this$0");
                f.setAccessible(true);
                return (MediaController) f.get(real);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Sends a no-argument command: an empty type array plus no varargs, so only the
         * RemoteUserInfo is passed.
         */
        private void send(String name) {
            dispatch(controller(), name, new Class<?>[0]);
        }

        @Implementation
        protected void prepare() {
            send("dispatchPrepare");
        }

        @Implementation
        protected void play() {
            send("dispatchPlay");
        }

        @Implementation
        protected void pause() {
            send("dispatchPause");
        }

        @Implementation
        protected void stop() {
            send("dispatchStop");
        }

        @Implementation
        protected void fastForward() {
            send("dispatchFastForward");
        }

        @Implementation
        protected void rewind() {
            send("dispatchRewind");
        }

        @Implementation
        protected void skipToNext() {
            // The session's method here is dispatchNext, not a name matching skipToNext.
            send("dispatchNext");
        }

        @Implementation
        protected void skipToPrevious() {
            send("dispatchPrevious");
        }

        @Implementation
        protected void seekTo(long pos) {
            // pos is boxed into the varargs array, and Method.invoke unboxes it for the long
            // parameter.
            dispatch(controller(), "dispatchSeekTo", new Class<?>[] {long.class}, pos);
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            // Passes action and args as given, so a null Bundle reaches the session unchanged.
            dispatch(controller(), "dispatchCustomAction", new Class<?>[] {String.class, Bundle.class}, action, args);
        }
    }
}
