/*
 * A parcelable playback source that exposes its station id.
 */
package app.solrarel

import android.os.Parcelable

interface PlaybackSource : Parcelable {

    val stationId: Int
}
