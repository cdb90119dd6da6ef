package app.solrarel;

import k3.u_2;

public abstract class PlaybackPositionKt {
    public static final long getPlayerDurationOrZero(PlayerMediaSessionCallback playerMediaSessionCallback) {
        // Null maps to 0, indistinguishable from a real zero duration.
        return playerMediaSessionCallback != null ? playerMediaSessionCallback.getDuration() : 0;
    }

    public static final long getPlayerDurationOrUnknown(PlayerMediaSessionCallback playerMediaSessionCallback) {
        // Null maps to -1 so callers can tell "no player" from zero.
        return playerMediaSessionCallback != null ? playerMediaSessionCallback.getDuration() : -1;
    }

    public static final long getPositionOrZero(u_2 playbackPosition) {
        return playbackPosition != null ? playbackPosition.F() : 0;
    }

    public static final long getDurationOrZero(u_2 playbackPosition) {
        return playbackPosition != null ? playbackPosition.z() : 0;
    }
    
}
