/*
 * Turns raw player positions into PlaybackStateCompat updates for a media session, leaving
 * playback itself to subclasses through the abstract methods. Every final set or update method
 * writes into one shared builder and one shared extras bundle, builds a state and hands it to
 * MediaPlaybackController.instance.onPlaybackStateChanged, so any field a call does not overwrite
 * (actions, extras, error message, custom action) carries over from earlier calls. The
 * position-based states first run updatePlaybackTimes, which fills the cached position, cached
 * duration and three flags that pick the action mask. refreshPlaybackState replaces the builder
 * with a copy of the active controller's current state.
 */
package app.solrarel;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;

import com.fenneren.btv.api.model.Airing;
import com.fenneren.btv.api.model.PlaybackInfo;
import com.fenneren.btv.application.BtvApplication;
import com.google.android.exoplayer2.ui.SubtitleView;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import config.AppConfig;
import app.resids.StringIds;
import kotlin.ranges.RangesKt;

public abstract class PlayerMediaSessionCallback extends MediaSessionCompat.Callback {

    /**
     * Shared companion instance; Companion has no members, and its public constructor only
     * delegates to the private one.
     */
    public static final Companion COMPANION = new Companion(null);

    /**
     * Player-specific hooks that each subclass implements; getCurrentPosition is what
     * PlaybackPositions reads, with a null callback mapped to 0 or -1 there.
     */
    public abstract void attachView(final View view);

    public abstract void loadPlaybackInfo(final PlaybackInfo info);

    public abstract void loadUrl(final String url);

    public abstract long getDuration();

    public abstract long getCurrentPosition();

    public abstract void releaseVideoViews();

    public abstract void pause();

    public abstract void setSubtitleView(final SubtitleView subtitleView);

    public abstract void setVideoSurface(final View surface);

    public abstract void stop();

    public abstract void release();

    /** Jumps to the live edge; remote players leave this to the receiver. */
    public void seekToLive() {
    }

    /**
     * Set to -1 by the constructor; subclasses reach it only through the protected getter and
     * setter.
     */
    private long lastSeekPosition;

    private boolean playing;
    /**
     * Plain values kept for subclasses; setConnectingState also reads state, where 10 picks the
     * alternative connecting text.
     */
    private int state;
    /**
     * Position and duration relative to the live airing's start offset, refreshed by
     * updatePlaybackTimes before each buffering, playing or paused state; cachedDuration goes out
     * as the buffered position.
     */
    private long cachedPosition;
    private long cachedDuration;

    /**
     * Flags set by updatePlaybackTimes: available chooses between the full masks and the minimal
     * one, hasTime chooses between the two full masks, and hasTrickplay ORs in 0x20.
     */
    private boolean hasTime;
    private boolean hasTrickplay;
    private boolean available;

    /**
     * This field is never replaced, so a key once put stays in it and goes out again with every
     * later setExtras(this.extras).
     */
    private final Bundle extras;
    /**
     * Reused for every state; only refreshPlaybackState assigns a new builder.
     */
    private PlaybackStateCompat.Builder stateBuilder;

    public PlayerMediaSessionCallback() {
        this.lastSeekPosition = -1L;
        this.available = true;
        this.stateBuilder = new PlaybackStateCompat.Builder();
        // Capacity matches the two keys this class puts, ASPECT and CONNECTING.
        this.extras = new Bundle(2);

        final PlaybackStateCompat.Builder stateBuilder = this.stateBuilder;
        final MediaPlaybackController controller = MediaPlaybackController.instance;

        // The mute or unmute action is picked from the mute state at construction and stays on
        // this builder until refreshPlaybackState builds a new one with the choice current at that
        // moment.
        stateBuilder.addCustomAction(controller.isMuted() ? controller.getUnmuteAction() : controller.getMuteAction());
    }

    protected final long getLastSeekPosition() {
        return this.lastSeekPosition;
    }

    protected final int getState() {
        return this.state;
    }

    protected final boolean isPlaying() {
        return this.playing;
    }

    /**
     * Maps the raw position onto the reported timeline. Recordings pass position and duration
     * straight through and turn all three flags on; otherwise the live airing at this position
     * supplies start and end offsets, and reported values are measured from the start offset.
     */
    private final void updatePlaybackTimes(final long position, final long duration) {
        final MediaPlaybackController controller = MediaPlaybackController.instance;

        if (controller.isRecording()) {
            this.cachedPosition = position;
            this.cachedDuration = duration;
            this.hasTrickplay = true;
            this.hasTime = true;
            this.available = true;
        } else {
            final Airing airing = controller.getLiveAiring(position);
            final boolean startingSoon = controller.isStartingSoon(airing);

            // An airing that is starting soon is measured from 0 and ends at the controller's
            // pre-start offset instead of its own offsets.
            final long startOffset = startingSoon ? 0L : controller.getStartOffset(airing);
            final long endOffset = startingSoon ? controller.getPreStartOffset() : controller.getEndOffset(airing);

            this.cachedPosition = position - startOffset;
            // e.g. duration 5000, endOffset 4000, startOffset 1000 gives cachedDuration 3000, if
            // coerceAtMost picks the smaller.
            this.cachedDuration = RangesKt.coerceAtMost(duration, endOffset) - startOffset;

            final MediaControllerCompat activeController = controller.getActiveController();
            final MediaMetadataCompat metadata = activeController != null ? activeController.getMetadata() : null;

            // Missing metadata counts as enabled; with metadata, Boolean.parseBoolean treats an
            // absent key (null) or any text other than "true", ignoring case, as disabled, which
            // turns all three flags off.
            if (metadata == null || Boolean.parseBoolean(metadata.getString("com.fenneren.btv.media.TRICKPLAY_ENABLED"))) {
                this.available = true;
                // Worked case: duration 5000, endOffset 4000, startOffset 1000 gives hasTrickplay
                // true and hasTime true; a startOffset of 0 would leave hasTime false.
                this.hasTrickplay = endOffset < duration;
                this.hasTime = startOffset > 0L;
            } else {
                this.available = false;
                this.hasTrickplay = false;
                this.hasTime = false;
            }
        }
    }

    protected final void setLastSeekPosition(long lastSeekPosition) {
        this.lastSeekPosition = lastSeekPosition;
    }

    protected final void setPlaying(boolean playing) {
        this.playing = playing;
    }

    protected final void setState(int state) {
        this.state = state;
    }

    /**
     * Recordings get the url unchanged. Live urls gain an ifa parameter carrying the advertising
     * id and, in debug builds, an x parameter; both are joined with '&', so the url is expected to
     * carry a query already.
     */
    public final String buildStreamUrl(String url) {
        if (MediaPlaybackController.instance.isRecording()) {
            return url;
        }
        // Initial capacity only; the builder grows if the appended parameters exceed 64
        // characters.
        StringBuilder sb = new StringBuilder(url.length() + 64);
        sb.append(url);
        sb.append("&ifa=");
        sb.append(BtvApplication.COMPANION.getAdvertisingId());

        if (AppConfig.INSTANCE.isDebug()) {
            sb.append("&x=");
            // Whole days elapsed since epochBaseMillis; toDays truncates, so for example 36 hours
            // counts as 1.
            sb.append(TimeUnit.MILLISECONDS.toDays(new Date().getTime() - PlayerMediaSessionCallback.epochBaseMillis));
        }

        return sb.toString();
    }

    // 0x20 is the skip-to-next action.
    public final void setBufferingState(long position, long timeshift) {
        updatePlaybackTimes(position, timeshift);

        // Without availability only 1048576 is sent; with it, the hasTime mask is the larger of
        // the two and exceeds the other by 16. With all three flags set, 1049432 | 0x20 gives
        // 1049464.
        final long baseActions = this.available ? (this.hasTime ? 1049432L : 1049416L) : 1048576L;
        final long actions = this.hasTrickplay ? (baseActions | 0x20L) : baseActions;

        // Speed is 1.0 even while buffering, buffered position carries cachedDuration, and the
        // update time is the current elapsedRealtime.
        final PlaybackStateCompat state = stateBuilder.setActions(actions).setBufferedPosition(cachedDuration).setState(PlaybackStateCompat.STATE_BUFFERING, this.cachedPosition, 1.0f, SystemClock.elapsedRealtime()).build();

        MediaPlaybackController.instance.onPlaybackStateChanged(state);
    }

    public final void updatePlayingState(long position, long timeshift) {
        updatePlaybackTimes(position, timeshift);

        // Same selection as setBufferingState with masks 2 higher than the buffering ones; all
        // three flags give 1049434 | 0x20 = 1049466.
        final long baseActions = this.available ? (this.hasTime ? 1049434L : 1049418L) : 1048576L;
        final long actions = this.hasTrickplay ? (baseActions | 0x20L) : baseActions;

        final PlaybackStateCompat state = stateBuilder.setActions(actions).setBufferedPosition(cachedDuration).setState(PlaybackStateCompat.STATE_PLAYING, this.cachedPosition, 1.0f, SystemClock.elapsedRealtime()).build();

        MediaPlaybackController.instance.onPlaybackStateChanged(state);
    }

    /**
     * Alias of updatePlayingState; setPausedState and decorateUrl below likewise forward to
     * updatePausedState and buildStreamUrl.
     */
    public final void setPlayingState(long position, long timeshift) {
        updatePlayingState(position, timeshift);
    }

    public final void setPausedState(long position, long timeshift) {
        updatePausedState(position, timeshift);
    }

    public final String decorateUrl(String url) {
        return buildStreamUrl(url);
    }

    public final void updatePausedState(long position, long timeshift) {
        updatePlaybackTimes(position, timeshift);

        // Masks are 4 higher than the buffering ones and 2 higher than the playing ones; all three
        // flags give 1049436 | 0x20 = 1049468.
        final long baseActions = this.available ? (this.hasTime ? 1049436L : 1049420L) : 1048576L;
        final long actions = this.hasTrickplay ? (baseActions | 0x20L) : baseActions;

        final PlaybackStateCompat state = stateBuilder.setActions(actions).setBufferedPosition(cachedDuration).setState(PlaybackStateCompat.STATE_PAUSED, this.cachedPosition, 1.0f, SystemClock.elapsedRealtime()).build();

        MediaPlaybackController.instance.onPlaybackStateChanged(state);
    }

    /**
     * Leaves the actions of the previous state on the builder; only extras, buffered position and
     * state change, with position -1 and speed 0.
     */
    public final void setConnectingState() {
        // A state of 10 selects StringIds.resUT and any other value resUN; the text sits in the
        // shared extras and so stays in later states until replaced.
        this.extras.putCharSequence("com.fenneren.btv.media.CONNECTING", BtvApplication.COMPANION.getContext().getString(
            this.getState() == 10 ? StringIds.resUT : StringIds.resUN
        ));

        final PlaybackStateCompat state = stateBuilder.setExtras(this.extras).setBufferedPosition(0L).setState(PlaybackStateCompat.STATE_CONNECTING, -1L, 0.0f, SystemClock.elapsedRealtime()).build();

        MediaPlaybackController.instance.onPlaybackStateChanged(state);
    }

    public final void setNoneState() {
        // Resets the aspect extra before building; a CONNECTING text put earlier stays in the
        // bundle.
        this.extras.putFloat("com.fenneren.btv.media.ASPECT", 1.7777778f);

        // Actions shrink to 516 for the none, error and stopped states.
        final PlaybackStateCompat state = stateBuilder.setActions(516L).setExtras(this.extras).setBufferedPosition(0L).setState(PlaybackStateCompat.STATE_NONE, -1L, 0.0f, SystemClock.elapsedRealtime()).build();

        MediaPlaybackController.instance.onPlaybackStateChanged(state);

    }

    public final void setErrorState(String message, int errorCode) {
        this.extras.putFloat("com.fenneren.btv.media.ASPECT", 1.7777778f);

        // The error code and message stay on the shared builder, so states built from it
        // afterwards carry them too, until another setErrorMessage or until refreshPlaybackState
        // replaces the builder.
        final PlaybackStateCompat state = stateBuilder.setActions(516L).setExtras(this.extras).setBufferedPosition(0L).setErrorMessage(errorCode, message).setState(PlaybackStateCompat.STATE_ERROR, -1L, 0.0f, SystemClock.elapsedRealtime()).build();

        MediaPlaybackController.instance.onPlaybackStateChanged(state);
    }

    /**
     * Unlike the none and error states, leaves the builder's extras as they were.
     */
    public final void setStoppedState() {
        final PlaybackStateCompat state = stateBuilder.setActions(516L).setBufferedPosition(0L).setState(PlaybackStateCompat.STATE_STOPPED, -1L, 0.0f, SystemClock.elapsedRealtime()).build();

        MediaPlaybackController.instance.onPlaybackStateChanged(state);
    }

    /**
     * Re-sends the last built state with only the extras changed; its state, position and update
     * time stay those of the previous setState call.
     */
    public final void setAspectRatio(float aspectRatio) {
        this.extras.putFloat("com.fenneren.btv.media.ASPECT", aspectRatio);

        final PlaybackStateCompat state = stateBuilder.setExtras(this.extras).build();

        MediaPlaybackController.instance.onPlaybackStateChanged(state);
    }

    /**
     * No-op when there is no active controller or it has no playback state. Otherwise every field
     * of that state is copied into a fresh builder, its custom actions are not carried over, only
     * the mute or unmute action for the current mute state is added, and that builder is used by
     * all later calls.
     */
    public final void refreshPlaybackState() {
        final MediaPlaybackController controller = MediaPlaybackController.instance;
        final MediaControllerCompat activeController = controller.getActiveController();

        final PlaybackStateCompat mediaPlaybackState = activeController != null ? activeController.getPlaybackState() : null;

        if (mediaPlaybackState != null) {
            final PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(mediaPlaybackState.getActions())
                .setBufferedPosition(mediaPlaybackState.getBufferedPosition())
                .setState(mediaPlaybackState.getState(), mediaPlaybackState.getPosition(), mediaPlaybackState.getPlaybackSpeed(), mediaPlaybackState.getLastPositionUpdateTime())
                .setExtras(mediaPlaybackState.getExtras())
                .setErrorMessage(mediaPlaybackState.getErrorCode(), mediaPlaybackState.getErrorMessage())
                .addCustomAction(controller.isMuted() ? controller.getUnmuteAction() : controller.getMuteAction());

            this.stateBuilder = stateBuilder;

            final PlaybackStateCompat updatedPlaybackState = stateBuilder.build();

            controller.onPlaybackStateChanged(updatedPlaybackState);
        }
    }

    /**
     * Base for the debug day count in buildStreamUrl, computed once at class load.
     */
    private static final long epochBaseMillis;

    static {
        final Calendar instance = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

        // set changes only year, month and day, so hour, minute, second and millisecond keep the
        // GMT clock time at the moment the class loads.
        instance.set(1960, 8, 12);
        epochBaseMillis = instance.getTimeInMillis();
    }

    public static final class Companion {
        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
