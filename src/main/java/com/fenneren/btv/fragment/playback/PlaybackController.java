/*
 * Binds the playback screen to whichever media session controller is active when its host starts.
 * onHostStart registers one shared callback and replays the controller's current metadata and
 * state through it, so the banner and the PlaybackState copy are filled at once. Every later
 * session change flows through the same callback into PlaybackState and then out to the glue's
 * player callbacks and the fragment banner. onHostStop unregisters and drops the controller, after
 * which play and pause do nothing. isPlaying reads only the local copy, never the controller.
 */
package com.fenneren.btv.fragment.playback;

import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.media.PlaybackGlue;
import androidx.leanback.media.PlaybackGlueHost;

import com.fenneren.btv.media.PlaybackState;

import app.solrarel.MediaPlaybackController;

/**
 * Leanback glue of the TV playback screen: while its host is started it follows the app's media
 * session (MediaPlaybackController's active controller), keeps a PlaybackState copy, tells its
 * player callbacks of every state change and shows the program's title and subtitle in the
 * screen's banner. Play and pause go to the session's transport controls.
 */
final class PlaybackController extends PlaybackGlue {
    /**
     * The same object the caller passed in, updated in place, so whoever holds it sees each
     * session change.
     */
    @NonNull
    private final PlaybackState playbackState;
    /**
     * Non-null only between onHostStart and onHostStop, and only when a session was active at
     * start.
     */
    @Nullable
    private MediaControllerCompat controller;
    private boolean seekEnabled = false;
    private boolean active = false;

    /**
     * Kept as one instance because unregisterCallback must receive the exact object that was
     * registered.
     */
    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            if (state != null) {
                // The copy is updated before any callback runs, so a callback that calls isPlaying
                // already reads the new state.
                playbackState.update(state, MediaPlaybackController.INSTANCE.getAspectRatio(state));
                for (PlayerCallback callback : getPlayerCallbacks()) {
                    callback.onPlayStateChanged(PlaybackController.this);
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            if (metadata != null) {
                playbackState.setMetadata(metadata.getText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE),
                        metadata.getText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE));
                // The banner reads the values back from playbackState, so the banner and the
                // stored copy always agree.
                setTitle(playbackState.getTitle());
                setSubtitle(playbackState.getSubtitle());
            }
        }
    };

    PlaybackController(Context context, @NonNull PlaybackState playbackState) {
        super(context);
        this.playbackState = playbackState;
    }

    @NonNull
    PlaybackState getPlaybackState() {
        return playbackState;
    }

    @Nullable
    private PlaybackFragment getFragment() {
        final PlaybackGlueHost host = getHost();
        // Null when there is no host yet or the host is another type; setTitle and setSubtitle
        // then do nothing.
        return host instanceof PlaybackHostAdapter ? ((PlaybackHostAdapter) host).getFragment() : null;
    }

    void setTitle(@Nullable CharSequence title) {
        final PlaybackFragment fragment = getFragment();
        if (fragment != null) {
            fragment.setBannerName(title != null ? title.toString() : null);
        }
    }

    void setSubtitle(@Nullable CharSequence subtitle) {
        final PlaybackFragment fragment = getFragment();
        if (fragment != null) {
            fragment.setBannerDetail(subtitle != null ? subtitle.toString() : null);
        }
    }

    void setSeekEnabled(boolean enabled) {
        seekEnabled = enabled;
    }

    void setActive(boolean active) {
        this.active = active;
    }

    @Override
    protected void onHostStart() {
        super.onHostStart();
        controller = MediaPlaybackController.INSTANCE.getActiveController();
        if (controller != null) {
            // Registering before the replay below means a change arriving in between still reaches
            // the callback.
            controller.registerCallback(controllerCallback);
            // Metadata is replayed before state, so the banner is filled before the player
            // callbacks hear of the first state.
            controllerCallback.onMetadataChanged(controller.getMetadata());
            controllerCallback.onPlaybackStateChanged(controller.getPlaybackState());
        }
    }

    @Override
    protected void onHostStop() {
        if (controller != null) {
            // The callback is removed before super.onHostStop, so no session change reaches a
            // stopped host.
            controller.unregisterCallback(controllerCallback);
            controller = null;
        }
        super.onHostStop();
    }

    @Override
    public boolean isPlaying() {
        // The copy starts as STATE_NONE, so this is false until the first session state arrives.
        return playbackState.getState() == PlaybackStateCompat.STATE_PLAYING;
    }

    @Override
    public void play() {
        if (controller != null) {
            controller.getTransportControls().play();
        }
    }

    @Override
    public void pause() {
        if (controller != null) {
            controller.getTransportControls().pause();
        }
    }
}
