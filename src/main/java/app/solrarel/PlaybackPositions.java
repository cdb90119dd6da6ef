/*
 * Null-tolerant readers of position and duration from either a session callback or an ExoPlayer,
 * returning a fallback number instead of throwing when the source is absent.
 */
package app.solrarel;

import com.google.android.exoplayer2.ExoPlayer;

public abstract class PlaybackPositions {
    public static final long getPlayerPositionOrZero(PlayerMediaSessionCallback playerMediaSessionCallback) {
        // Null maps to 0, indistinguishable from a real zero position.
        return playerMediaSessionCallback != null ? playerMediaSessionCallback.getCurrentPosition() : 0;
    }

    public static final long getPlayerPositionOrUnknown(PlayerMediaSessionCallback playerMediaSessionCallback) {
        // Returning -1 instead of 0 lets callers tell a missing callback apart from a real
        // position of zero.
        return playerMediaSessionCallback != null ? playerMediaSessionCallback.getCurrentPosition() : -1;
    }

    public static final long getPositionOrZero(ExoPlayer player) {
        return player != null ? player.getCurrentPosition() : 0;
    }

    /**
     * Only a null player maps to 0; a non-null ExoPlayer returns whatever getDuration reports,
     * including its unset marker while the duration is unknown.
     */
    public static final long getDurationOrZero(ExoPlayer player) {
        return player != null ? player.getDuration() : 0;
    }
    
}
