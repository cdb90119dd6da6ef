package app.solrarel;

import android.os.Parcelable;

/**
 * Media that the player can cast, identified by station id.
 */
public interface PlaybackSource extends Parcelable {

    int getStationId();
}
