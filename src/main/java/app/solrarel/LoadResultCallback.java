/*
 * Handles the result of one receiver load started by CastPlayer.loadMedia. It keeps the station,
 * player and item of that load and acts only while the player still has a client and the item is
 * still the controller's current one. Results for a superseded load or a released player are only
 * logged.
 */
package app.solrarel;

import android.util.Log;

import com.fenneren.btv.api.model.Station;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.Objects;

final class LoadResultCallback implements ResultCallback<RemoteMediaClient.MediaChannelResult> {

    /**
     * Used only for the callsign in the log line and may be null.
     */
    final Station station;

    final CastPlayer castPlayer;

    /**
     * Compared by equals with the current playlist item to tell this load's result from a later
     * one.
     */
    final Broadcast playable;

    @Override
    public final void onResult(RemoteMediaClient.MediaChannelResult mediaChannelResult) {
        Status status = mediaChannelResult.getStatus();
        int statusCode = status.getStatusCode();
        Log.i(CastUtils.getTag(), "Load result for " + (station != null ? station.getCallsign() : null) + " " + statusCode);
        RemoteMediaClient rm = CastPlayer.getRemoteMediaClient(this.castPlayer);

        if (rm != null) {
            if (Objects.equals(this.playable, MediaPlaybackController.instance.getCurrentPlaylistItem())) {
                // On success the saved mute setting is reapplied. Status codes 2002, 14 and 2103
                // are ignored; other failures go to state 7 for blacked-out solrarel and 2
                // otherwise.
                if (statusCode == 0) {
                    rm = CastPlayer.getRemoteMediaClient(this.castPlayer);
                    if (rm != null) {
                        rm.setStreamMute(MediaPlaybackController.instance.isMuted());
                    }
                } else if (statusCode != 2002 && statusCode != 14 && statusCode != 2103) {
                    // Any status other than 0, 2002, 14 and 2103 counts as failure: a blacked-out
                    // item moves the player to state 7, any other to state 2.
                    CastPlayer.changeStateFor(this.castPlayer, this.playable.getBlackout() ? 7 : 2);
                }
                return;
            }
        }

        Log.i(CastUtils.getTag(), "Not our result");
    }

    LoadResultCallback(Station station, CastPlayer castPlayer, Broadcast playable) {
        this.station = station;
        this.castPlayer = castPlayer;
        this.playable = playable;
    }
}
