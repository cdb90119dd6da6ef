// Stand-in for the Google Cast framework (not the real library), for the app to run here.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Media control of the stand-in receiver (StandInReceiver); callbacks arrive on the main looper. */
public class RemoteMediaClient {
    /**
     * Only two hooks, unlike the real Callback, which also has onQueueStatusUpdated,
     * onPreloadStatusUpdated and others.
     */
    public abstract static class Callback {
        public void onStatusUpdated() {}
        public void onMetadataUpdated() {}
    }
    public interface ProgressListener { void onProgressUpdated(long progressMs, long durationMs); }
    public interface MediaChannelResult extends Result {}
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private final Map<ProgressListener, Runnable> progressTicks = new HashMap<>();
    /** Stand-in only: one per CastSession. */
    public RemoteMediaClient() {}
    public long getApproximateStreamPosition() { return StandInReceiver.getPosition(); }
    /** -1: the stand-in receiver plays every item as a stream of unknown length, as for live. */
    public long getStreamDuration() { return -1; }
    public int getPlayerState() { return StandInReceiver.getPlayerState(); }
    public int getIdleReason() { return StandInReceiver.getIdleReason(); }
    public MediaInfo getMediaInfo() { return StandInReceiver.getMediaInfo(); }
    public PendingResult<MediaChannelResult> load(MediaInfo i, MediaLoadOptions o) { return StandInReceiver.load(this, i, o); }
    public PendingResult<MediaChannelResult> play() { return StandInReceiver.done(StandInReceiver.play(this)); }
    public PendingResult<MediaChannelResult> pause() { return StandInReceiver.done(StandInReceiver.pause(this)); }
    public PendingResult<MediaChannelResult> stop() { return StandInReceiver.done(StandInReceiver.stop(this)); }
    public PendingResult<MediaChannelResult> seek(MediaSeekOptions o) { return StandInReceiver.done(StandInReceiver.seek(this, o)); }
    public PendingResult<MediaChannelResult> setActiveMediaTracks(long[] trackIds) {
        return StandInReceiver.done(StandInReceiver.setActiveTracks(this, trackIds));
    }
    public PendingResult<MediaChannelResult> setStreamMute(boolean muted) {
        return StandInReceiver.done(StandInReceiver.setMute(this, muted));
    }
    public void registerCallback(Callback callback) {
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
    }
    public void unregisterCallback(Callback callback) { callbacks.remove(callback); }
    /** Ticks every periodMs on the main looper while this client is connected and an item is loaded. */
    public boolean addProgressListener(final ProgressListener listener, final long periodMs) {
        if (listener == null || periodMs <= 0 || progressTicks.containsKey(listener)) return false;
        Runnable tick = new Runnable() {
            @Override public void run() {
                if (progressTicks.get(listener) != this) return;
                if (StandInReceiver.isAttached(RemoteMediaClient.this) && getMediaInfo() != null) {
                    listener.onProgressUpdated(getApproximateStreamPosition(), getStreamDuration());
                }
                StandInReceiver.postDelayed(this, periodMs);
            }
        };
        progressTicks.put(listener, tick);
        StandInReceiver.postDelayed(tick, periodMs);
        return true;
    }
    public void removeProgressListener(ProgressListener listener) { StandInReceiver.cancel(progressTicks.remove(listener)); }
    void dispatch(boolean metadataChanged) {
        if (metadataChanged) for (Callback c : callbacks) c.onMetadataUpdated();
        for (Callback c : callbacks) c.onStatusUpdated();
    }
}
