package com.fenneren.btv.media;

import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.Nullable;

/**
 * The TV playback screen's copy of the player state: the media session state and error
 * (PlaybackStateCompat codes), the video aspect ratio, whether the stream can be seeked, and the
 * current program's title and subtitle.
 */
public final class PlaybackState {
    private int state = PlaybackStateCompat.STATE_NONE;
    private int errorCode = 0;
    @Nullable
    private String errorMessage;
    /**
     * The default of 16:9 holds until the session reports a positive ratio.
     */
    private float aspectRatio = 16f / 9f;
    private boolean seekable = false;
    @Nullable
    private CharSequence title;
    @Nullable
    private CharSequence subtitle;

    public int getState() {
        return state;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Nullable
    public String getErrorMessage() {
        return errorMessage;
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public boolean isSeekable() {
        return seekable;
    }

    @Nullable
    public CharSequence getTitle() {
        return title;
    }

    @Nullable
    public CharSequence getSubtitle() {
        return subtitle;
    }

    /** Takes the session state; a zero aspect ratio (no video yet) keeps the previous one. */
    public void update(PlaybackStateCompat playbackState, float aspectRatio) {
        state = playbackState.getState();
        errorCode = playbackState.getErrorCode();
        errorMessage = playbackState.getErrorMessage() != null ? playbackState.getErrorMessage().toString() : null;
        // Seekable only when ACTION_SEEK_TO is set in the session's action bits.
        seekable = (playbackState.getActions() & PlaybackStateCompat.ACTION_SEEK_TO) != 0;
        // A negative or NaN ratio also fails this test and keeps the previous one.
        if (aspectRatio > 0f) {
            this.aspectRatio = aspectRatio;
        }
    }

    public void setMetadata(@Nullable CharSequence title, @Nullable CharSequence subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }
}
