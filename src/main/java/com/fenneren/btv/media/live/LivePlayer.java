/*
 * Tunes a station by stopping earlier work, then picking its live airing, or else the airing at
 * the current time. It checks parental blocking and then prepares an HLS stream, either at once
 * from the airing's url or after an asynchronous playback lookup. As a Player.Listener it turns
 * ExoPlayer states, errors and cues into the session's TvInputManager notifications and the
 * subtitle view. Time-shift positions are wall-clock values built from the live window start plus
 * the player position. When the stream ends, it subscribes to the event bus and opens the prompt,
 * and the prompt's event tunes the same station again. release must be the last call.
 */
package com.fenneren.btv.media.live;

import android.content.Context;
import android.media.PlaybackParams;
import android.media.tv.TvContentRating;
import android.media.tv.TvInputManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenneren.btv.activity.live.LiveEopActivity;
import com.fenneren.btv.api.model.Airing;
import com.fenneren.btv.api.model.PlaybackInfo;
import com.fenneren.btv.api.response.AiringPlaybackResponse;
import com.fenneren.btv.api.response.CallException;
import com.fenneren.btv.api.response.ResponseHandler;
import com.fenneren.btv.application.BtvApplication;
import com.fenneren.btv.util.AppUtils;
import com.fenneren.btv.util.EventBusConfig;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DefaultDataSource;

import org.greenrobot.eventbus.Subscribe;

import java.util.Map;

import app.solrarel.AiringManager;
import network.ApiProvider;
import retrofit2.Call;

/**
 * The TV input session's player: plays a station's live stream (the live airing's playback url,
 * fetched when the airing has none) with ExoPlayer and reports video, content-rating and
 * time-shift state to the session. When the stream ends it opens the end-of-programming prompt
 * and tunes the station again once the prompt is closed.
 */
public final class LivePlayer implements Player.Listener {
    private static final String TAG = AppUtils.tagFor(LivePlayer.class);

    @NonNull
    private final BtvLiveService.LiveSession session;
    @NonNull
    private final ExoPlayer player;
    /**
     * May be null when the device has no TV input service; isBlocked then skips the parental check
     * and allows the content.
     */
    @Nullable
    private final TvInputManager tvInputManager;
    @Nullable
    private SubtitleView subtitleView;
    /**
     * Remembered so that a subtitle view set later gets the matching visibility.
     */
    private boolean captionEnabled = false;
    /**
     * Zero means nothing has been tuned; unblockContent and onEop retune only when this is
     * non-zero.
     */
    private int stationId = 0;
    /**
     * Held so stop can cancel a lookup still in flight; both response paths clear it.
     */
    @Nullable
    private Call<AiringPlaybackResponse> pendingCall;
    /**
     * The one rating the user allowed; only an equal rating skips the block, until another unblock
     * replaces it.
     */
    @Nullable
    private TvContentRating unblockedRating;

    LivePlayer(@NonNull final BtvLiveService.LiveSession session) {
        this.session = session;
        final Context context = BtvApplication.requireApplication();
        player = new ExoPlayer.Builder(context).build();
        player.addListener(this);
        tvInputManager = (TvInputManager) context.getSystemService(Context.TV_INPUT_SERVICE);
    }

    void play(final int stationId) {
        // The previous stream, lookup and bus subscription are cleared first, so none of them acts
        // on the new station.
        stop();
        this.stationId = stationId;
        Airing airing = AiringManager.INSTANCE.getLiveAiring(stationId);
        if (airing == null) {
            airing = AiringManager.INSTANCE.getAiringAtMillis(stationId, System.currentTimeMillis());
        }
        if (airing == null) {
            Log.w(TAG, "No airing for " + stationId);
            session.notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_UNKNOWN);
            return;
        }
        // isBlocked has already sent the content-blocked notification, so nothing else is reported
        // here.
        if (isBlocked(airing)) {
            return;
        }
        final String url = airing.getVideoUrl();
        if (!TextUtils.isEmpty(url)) {
            prepare(url);
        } else {
            loadPlayback(airing);
        }
    }

    private void loadPlayback(@NonNull final Airing airing) {
        final Call<AiringPlaybackResponse> call = ApiProvider.lineupApi().airingPlayback(
                airing.getStartTime().getTime(), 60, String.valueOf(airing.getStationId()), this);
        pendingCall = call;
        call.enqueue(new ResponseHandler<AiringPlaybackResponse>() {
            @Override
            public void onResponse(@NonNull final AiringPlaybackResponse response) {
                pendingCall = null;
                final Map<String, PlaybackInfo> solrarel = response.getSolrarel();
                // Entries are keyed by the airing id as a string; a missing map, entry or url ends
                // as video unavailable.
                final PlaybackInfo info = solrarel != null ? solrarel.get(String.valueOf(airing.getId())) : null;
                if (info != null && !TextUtils.isEmpty(info.getUrl())) {
                    prepare(info.getUrl());
                } else {
                    Log.w(TAG, "No playback for " + airing.getId());
                    session.notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_UNKNOWN);
                }
            }

            @Override
            public void onFailure(@NonNull final CallException error) {
                pendingCall = null;
                Log.e(TAG, "Error loading playback", error);
                session.notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_UNKNOWN);
            }
        });
    }

    /** Live urls carry the advertising id, as the app's own player sends it. */
    private void prepare(@NonNull final String url) {
        // The id is appended with "&", so the url must already carry a query string.
        final String streamUrl = url + "&ifa=" + session.getAdvertisingId();
        final DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(BtvApplication.requireApplication());
        final HlsMediaSource source = new HlsMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(streamUrl));
        player.setMediaSource(source);
        // playWhenReady is set before prepare, so playback starts as soon as the stream is ready;
        // setMediaSource replaces any earlier stream.
        player.setPlayWhenReady(true);
        player.prepare();
    }

    /** Blocks the airing when parental controls block its rating and the user has not unblocked it. */
    private boolean isBlocked(@NonNull final Airing airing) {
        if (tvInputManager != null && tvInputManager.isParentalControlsEnabled()) {
            final TvContentRating rating = BtvLiveService.getRating(airing);
            // A null rating is never blocked, and neither is the rating the user unblocked.
            if (rating != null && !rating.equals(unblockedRating) && tvInputManager.isRatingBlocked(rating)) {
                Log.i(TAG, "Blocked " + rating.flattenToString());
                session.notifyContentBlocked(rating);
                return true;
            }
        }
        // Sent on every tune that is not blocked, including when parental controls are off, so an
        // earlier block is cleared.
        session.notifyContentAllowed();
        return false;
    }

    void stop() {
        if (pendingCall != null) {
            pendingCall.cancel();
            pendingCall = null;
        }
        // The player is registered only after a stream ended, so the check avoids unregistering a
        // subscriber that was never added.
        if (EventBusConfig.getConfig().isRegistered(this)) {
            EventBusConfig.getConfig().unregister(this);
        }
        player.stop();
        if (subtitleView != null) {
            // Clears captions left from the stopped stream.
            subtitleView.setCues(null);
        }
    }

    void release() {
        stop();
        player.removeListener(this);
        player.release();
        subtitleView = null;
    }

    void setSubtitleView(@Nullable final SubtitleView view) {
        subtitleView = view;
        if (view != null) {
            view.setVisibility(captionEnabled ? View.VISIBLE : View.INVISIBLE);
        }
    }

    void setCaptionEnabled(final boolean enabled) {
        captionEnabled = enabled;
        if (subtitleView != null) {
            subtitleView.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        }
    }

    void setVolume(final float volume) {
        player.setVolume(volume);
    }

    boolean setSurface(@Nullable final Surface surface) {
        player.setVideoSurface(surface);
        return true;
    }

    /** Start of the live window in wall-clock time, or C.TIME_UNSET when the stream has none. */
    private long getWindowStartTime() {
        final Timeline timeline = player.getCurrentTimeline();
        if (timeline.isEmpty()) {
            return C.TIME_UNSET;
        }
        // ExoPlayer also reports C.TIME_UNSET here when the window has no known start, so callers
        // check for it either way.
        return timeline.getWindow(player.getCurrentMediaItemIndex(), new Timeline.Window()).windowStartTimeMs;
    }

    long getCurrentPosition() {
        final long start = getWindowStartTime();
        // For example, a window start of 1,000,000 and a player position of 30,000 give a
        // wall-clock position of 1,030,000 ms.
        return start == C.TIME_UNSET ? TvInputManager.TIME_SHIFT_INVALID_TIME : start + player.getCurrentPosition();
    }

    long getStartPosition() {
        final long start = getWindowStartTime();
        return start == C.TIME_UNSET ? TvInputManager.TIME_SHIFT_INVALID_TIME : start;
    }

    void pause() {
        player.pause();
    }

    void resume() {
        player.play();
    }

    void seekTo(final long timeMs) {
        final long start = getWindowStartTime();
        if (start != C.TIME_UNSET) {
            // Converts wall-clock time back to a window offset: 1,020,000 with a start of
            // 1,000,000 gives 20,000, and an earlier time clamps to 0. Without a known start the
            // seek is ignored.
            player.seekTo(Math.max(0L, timeMs - start));
        }
    }

    void setPlaybackParams(@NonNull final PlaybackParams params) {
        // Only the speed is applied; any other value in params is ignored.
        player.setPlaybackSpeed(params.getSpeed());
    }

    void unblockContent(@NonNull final TvContentRating rating) {
        unblockedRating = rating;
        // Retuning runs the block check again, which now lets the unblocked rating through.
        if (stationId != 0) {
            play(stationId);
        }
    }

    @Override
    public void onPlaybackStateChanged(final int playbackState) {
        if (playbackState == Player.STATE_READY) {
            session.notifyVideoAvailable();
            // Time shift is reported as available only when a window start is known and the
            // current item can be seeked.
            session.notifyTimeShiftStatusChanged(getWindowStartTime() != C.TIME_UNSET && player.isCurrentMediaItemSeekable()
                    ? TvInputManager.TIME_SHIFT_STATUS_AVAILABLE : TvInputManager.TIME_SHIFT_STATUS_UNAVAILABLE);
        } else if (playbackState == Player.STATE_BUFFERING) {
            session.notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_BUFFERING);
        } else if (playbackState == Player.STATE_ENDED) {
            Log.i(TAG, "Ended");
            // The guard keeps a repeated end from subscribing this player a second time.
            if (!EventBusConfig.getConfig().isRegistered(this)) {
                EventBusConfig.getConfig().register(this);
            }
            session.openEop();
        }
    }

    @Override
    public void onPlayerError(@NonNull final PlaybackException error) {
        Log.e(TAG, "Playback error", error);
        session.notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_UNKNOWN);
    }

    @Override
    public void onCues(@NonNull final CueGroup cueGroup) {
        if (subtitleView != null) {
            subtitleView.setCues(cueGroup.cues);
        }
    }

    /** The end-of-programming prompt was closed: tune the station again. */
    @Subscribe
    public void onEop(@NonNull final LiveEopActivity.EopEvent event) {
        // Unsubscribed first, so that a later end of the stream can subscribe again.
        EventBusConfig.getConfig().unregister(this);
        if (stationId != 0) {
            play(stationId);
        }
    }
}
