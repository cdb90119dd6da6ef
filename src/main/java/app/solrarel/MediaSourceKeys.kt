package app.solrarel

import com.fenneren.btv.api.model.RecordedSchedule
import com.fenneren.btv.api.model.Station

/** What a playback source (a Station or a RecordedSchedule) is, and its station. */
object MediaSourceKeys {
    @JvmStatic
    fun hasStation(source: PlaybackSource?): Boolean = source is Station

    @JvmStatic
    fun stationOf(source: PlaybackSource?): Station? = source as? Station

    @JvmStatic
    fun getStation(source: PlaybackSource?): Station? = stationOf(source)

    @JvmStatic
    fun stationFor(source: PlaybackSource?): Station? = stationOf(source)

    /** The station id of a station or of a recording's station; 0 without a source. */
    @JvmStatic
    fun stationIdOf(source: PlaybackSource?): Int = source?.stationId ?: 0

    /**
     * Same as stationIdOf, so a recording gives its station's id too, not only a live station.
     */
    @JvmStatic
    fun liveStationIdOf(source: PlaybackSource?): Int = stationIdOf(source)

    @JvmStatic
    fun isRecording(source: PlaybackSource?): Boolean = source is RecordedSchedule

    @JvmStatic
    fun recordedScheduleFor(source: PlaybackSource?): RecordedSchedule? = source as? RecordedSchedule

    /** A source that is also a playlist item (a recording); a station is not. */
    @JvmStatic
    fun toPlayable(source: PlaybackSource?): Broadcast? = source as? Broadcast
}

fun PlaybackSource?.hasStation(): Boolean = MediaSourceKeys.hasStation(this)

/**
 * Null for a recording. stationFromSource also covers a recording's station.
 */
fun PlaybackSource?.station(): Station? = MediaSourceKeys.stationOf(this)

/** A recording: the player overlay pages over it alone. */
fun isLocalProgram(source: PlaybackSource?): Boolean = MediaSourceKeys.isRecording(source)

/**
 * Null unless the source is a RecordedSchedule.
 */
fun scheduleFromSource(source: PlaybackSource?): RecordedSchedule? = MediaSourceKeys.recordedScheduleFor(source)

/** The station itself, or the station a recording was made from. */
fun stationFromSource(source: PlaybackSource?): Station? =
    MediaSourceKeys.stationOf(source) ?: MediaSourceKeys.recordedScheduleFor(source)?.station
