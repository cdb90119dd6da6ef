// Stand-in for a Cast device's receiver app (not the real library), for the app to run here: an in-process
// media player state machine on the main-looper clock (SystemClock.uptimeMillis; under Robolectric advance
// it with ShadowLooper.idleMainLooper(ms)). Main thread only. The public static methods are the test hooks.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import org.json.JSONObject;

public final class StandInReceiver {
    /** MediaStatus.PLAYER_STATE_* and IDLE_REASON_* values. */
    public static final int IDLE = 1, PLAYING = 2, PAUSED = 3, BUFFERING = 4, LOADING = 5;
    public static final int REASON_NONE = 0, FINISHED = 1, CANCELED_REASON = 2, INTERRUPTED_REASON = 3, ERROR = 4;
    /** Result codes: Cast CANCELED, FAILED, REPLACED; CommonStatusCodes INTERRUPTED, API_NOT_CONNECTED. */
    public static final int CANCELED = 2002, FAILED = 2100, REPLACED = 2103, INTERRUPTED = 14, NOT_CONNECTED = 17;
    /** The app's receiver namespace: a {"what":"PATCH_CUSTOM_DATA","data":{..}} message replaces the item's customData. */
    public static final String APP_NAMESPACE = "urn:x-cast:com.fenneren.btv.cast";
    /** Clock time spent LOADING (then the load result comes) and BUFFERING (then PLAYING or PAUSED). */
    private static final long LOAD_MS = 300, BUFFER_MS = 500;
    private static Handler handler;
    private static RemoteMediaClient client;  // the connected sender's client, or null
    private static MediaInfo mediaInfo, lastLoadInfo;
    private static MediaLoadOptions lastLoadOptions;
    private static int state = IDLE, idleReason, target;
    private static long basePos, baseTime;
    private static boolean muted;
    private static long[] activeTrackIds = new long[0];
    private static Pending<RemoteMediaClient.MediaChannelResult> pendingLoad;
    private static final Runnable step = StandInReceiver::step;
    private StandInReceiver() {}

    // ---- test hooks ----
    /** Another sender (or an earlier run of this app) loads an item: LOADING, then BUFFERING, PLAYING. */
    public static void senderLoads(String contentId, JSONObject customData) {
        startLoad(new MediaInfo.Builder(contentId).setCustomData(customData).build(), new MediaLoadOptions.Builder().build());
    }
    /** The current item plays to its end: IDLE + FINISHED. */
    public static void finishItem() {
        if (mediaInfo == null || state == IDLE || state == LOADING) return;
        idle(FINISHED);
    }
    /** The current item fails on the receiver: IDLE + ERROR (a load in progress gets FAILED). */
    public static void failItem() {
        if (mediaInfo == null || state == IDLE) return;
        completeLoad(FAILED); idle(ERROR);
    }
    public static MediaInfo getMediaInfo() { return mediaInfo; }
    /** What this app's last load sent (loads by other senders are not recorded here). */
    public static MediaInfo getLastLoadInfo() { return lastLoadInfo; }
    public static MediaLoadOptions getLastLoadOptions() { return lastLoadOptions; }
    public static int getPlayerState() { return state; }
    public static int getIdleReason() { return idleReason; }
    public static boolean isMuted() { return muted; }
    public static long[] getActiveTrackIds() { return activeTrackIds.clone(); }
    public static long getPosition() {
        if (state != PLAYING) return basePos;
        return basePos + SystemClock.uptimeMillis() - baseTime;
    }
    /** Clears the receiver and drops every pending main-looper task of the stand-in (via StandInCastDevice.reset()). */
    public static void reset() {
        handler().removeCallbacksAndMessages(null);
        client = null;
        stopApp();
        lastLoadInfo = null; lastLoadOptions = null; muted = false;
    }

    // ---- plumbing for the framework stand-in ----
    public static void post(Runnable r) { handler().post(r); }
    public static void postDelayed(Runnable r, long ms) { handler().postDelayed(r, ms); }
    static void cancel(Runnable r) { if (r != null) handler().removeCallbacks(r); }
    private static Handler handler() {
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) handler = new Handler(Looper.getMainLooper());
        return handler;
    }
    /** A session connects: its client gets the current status (onMetadataUpdated, onStatusUpdated). */
    public static void attach(RemoteMediaClient c) { client = c; notifyClient(true); }
    public static void detach(RemoteMediaClient c) { if (client == c) client = null; }
    static boolean isAttached(RemoteMediaClient c) { return c != null && client == c; }
    /** The receiver app closes: the item is gone, a pending load gets INTERRUPTED. */
    public static void stopApp() {
        cancel(step);
        completeLoad(INTERRUPTED);
        mediaInfo = null; state = IDLE; idleReason = REASON_NONE; basePos = 0;
        activeTrackIds = new long[0];
    }
    public static PendingResult<Status> onMessage(RemoteMediaClient from, String namespace, String message) {
        if (!isAttached(from)) return Pending.done(new Status(NOT_CONNECTED));
        JSONObject json = null;
        try { json = new JSONObject(message); } catch (Exception notJson) { /* not a command */ }
        if (json != null && APP_NAMESPACE.equals(namespace) && "PATCH_CUSTOM_DATA".equals(json.optString("what"))
                && mediaInfo != null) {
            MediaInfo m = mediaInfo;
            mediaInfo = new MediaInfo.Builder(m.getContentId()).setContentType(m.getContentType())
                    .setStreamType(m.getStreamType()).setMetadata(m.getMetadata()).setMediaTracks(m.getMediaTracks())
                    .setCustomData(json.optJSONObject("data")).build();
            notifyClient(true);
        }
        return Pending.done(new Status(0));
    }

    // ---- media commands from RemoteMediaClient: each returns a result code ----
    static PendingResult<RemoteMediaClient.MediaChannelResult> done(int code) { return Pending.done(result(code)); }
    static PendingResult<RemoteMediaClient.MediaChannelResult> load(RemoteMediaClient from, MediaInfo info,
            MediaLoadOptions options) {
        if (!isAttached(from)) return done(NOT_CONNECTED);
        lastLoadInfo = info;
        lastLoadOptions = options != null ? options : new MediaLoadOptions.Builder().build();
        return pendingLoad = startLoad(info, lastLoadOptions);
    }
    static int play(RemoteMediaClient from) {
        if (!isAttached(from)) return NOT_CONNECTED;
        if (state == LOADING || state == BUFFERING) target = PLAYING;
        else if (state == PAUSED) { rebase(); state = PLAYING; notifyClient(false); }
        else if (state != PLAYING) return FAILED;
        return 0;
    }
    static int pause(RemoteMediaClient from) {
        if (!isAttached(from)) return NOT_CONNECTED;
        if (state == LOADING || state == BUFFERING) target = PAUSED;
        else if (state == PLAYING) { cancel(step); rebase(); state = PAUSED; notifyClient(false); }
        else if (state != PAUSED) return FAILED;
        return 0;
    }
    static int stop(RemoteMediaClient from) {
        if (!isAttached(from)) return NOT_CONNECTED;
        if (mediaInfo == null || state == IDLE) return FAILED;
        completeLoad(CANCELED); idle(CANCELED_REASON);
        return 0;
    }
    /** Goes BUFFERING at the new position, then to the resume state (a seek while LOADING moves the start). */
    static int seek(RemoteMediaClient from, MediaSeekOptions o) {
        if (!isAttached(from)) return NOT_CONNECTED;
        if (mediaInfo == null || state == IDLE) return FAILED;
        int resume = o.getResumeState();
        target = resume == MediaSeekOptions.RESUME_STATE_PLAY ? PLAYING : resume == MediaSeekOptions.RESUME_STATE_PAUSE
                ? PAUSED : state == LOADING || state == BUFFERING ? target : state;
        if (state != LOADING) {
            cancel(step); state = BUFFERING; postDelayed(step, BUFFER_MS); notifyClient(false);
        }
        basePos = Math.max(0, o.getPosition());
        baseTime = SystemClock.uptimeMillis();
        return 0;
    }
    static int setActiveTracks(RemoteMediaClient from, long[] ids) {
        if (!isAttached(from)) return NOT_CONNECTED;
        if (mediaInfo == null) return FAILED;
        activeTrackIds = ids == null ? new long[0] : ids.clone(); notifyClient(false);
        return 0;
    }
    static int setMute(RemoteMediaClient from, boolean mute) {
        if (!isAttached(from)) return NOT_CONNECTED;
        muted = mute; notifyClient(false);
        return 0;
    }

    // ---- state machine ----
    private static Pending<RemoteMediaClient.MediaChannelResult> startLoad(MediaInfo info, MediaLoadOptions o) {
        cancel(step);
        completeLoad(REPLACED);  // an unfinished earlier load is superseded
        mediaInfo = info; idleReason = REASON_NONE; state = LOADING;
        basePos = Math.max(0, o.getPlayPosition());
        target = o.getAutoplay() ? PLAYING : PAUSED;
        if (o.getActiveTrackIds() != null) activeTrackIds = o.getActiveTrackIds().clone();
        notifyClient(true);
        postDelayed(step, LOAD_MS);
        return new Pending<>();
    }
    /** The timed transitions: LOADING -> load result + BUFFERING, BUFFERING -> target. */
    private static void step() {
        if (state == LOADING) {
            completeLoad(0);
            state = BUFFERING; postDelayed(step, BUFFER_MS);
        } else if (state == BUFFERING) {
            baseTime = SystemClock.uptimeMillis(); state = target;
        }
        notifyClient(false);
    }
    private static void rebase() { basePos = getPosition(); baseTime = SystemClock.uptimeMillis(); }
    private static void idle(int reason) {
        cancel(step); rebase(); state = IDLE; idleReason = reason;
        notifyClient(false);
    }
    private static void completeLoad(int code) {
        Pending<RemoteMediaClient.MediaChannelResult> p = pendingLoad; pendingLoad = null;
        if (p != null) p.complete(result(code));
    }
    private static void notifyClient(final boolean metadataChanged) {
        final RemoteMediaClient c = client;
        if (c != null) post(() -> c.dispatch(metadataChanged));
    }
    private static RemoteMediaClient.MediaChannelResult result(int code) {
        final Status status = new Status(code);
        return () -> status;
    }
    /** A PendingResult whose ResultCallback is posted to the main looper once the result is there. */
    static final class Pending<R extends Result> extends PendingResult<R> {
        private R result;
        private ResultCallback<? super R> callback;
        private boolean canceled;
        static <R extends Result> Pending<R> done(R r) { Pending<R> p = new Pending<>(); p.complete(r); return p; }
        void complete(R r) { if (result == null && !canceled) { result = r; deliver(); } }
        private void deliver() {
            final ResultCallback<? super R> cb = callback; final R r = result;
            if (cb == null || r == null) return;
            callback = null;
            post(() -> { if (!canceled) cb.onResult(r); });
        }
        @Override public void setResultCallback(ResultCallback<? super R> cb) { callback = cb; deliver(); }
    }
}
