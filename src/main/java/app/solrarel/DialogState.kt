/*
 * Lists what the program info dialog reads from a listing item. Implementations must give the
 * program and station. Every other property has a default derived from those or from recording.
 * The recording-based flags are false or 0 when recording is null.
 */
package app.solrarel

import com.fenneren.btv.api.model.Program
import com.fenneren.btv.api.model.ProgramOptions
import com.fenneren.btv.api.model.Recording
import com.fenneren.btv.api.model.Station
import java.util.Date

/**
 * A listing item the program info dialog can show: an airing, a recorded schedule or a scheduled
 * recording. Items without options are not blacked out, may be recorded and allow trick play.
 */
interface DialogState {
    /**
     * Either time may be null; canRecordEpisode then returns false.
     */
    val startTime: Date?

    val endTime: Date?

    val program: Program

    /**
     * stationId, title, seriesId and isSeries read through station and program by default, so
     * those two must be ready before any of them is read.
     */
    val station: Station

    val stationId: Int
        get() = station.id

    val title: String
        get() = program.title

    val seriesId: String?
        get() = program.seriesId

    val isSeries: Boolean
        get() = program.isSeries

    val recording: Recording?
        get() = null

    val options: ProgramOptions?
        get() = null

    val blackout: Boolean
        get() = false

    val blackoutMessage: String?
        get() = null

    val dvrEnabled: Boolean
        get() = true

    val dvrMessage: String
        get() = ""

    val trickplayEnabled: Boolean
        get() = true

    val trickplayMessage: String
        get() = ""

    val promoLink: Boolean
        get() = false

    val promoUrl: String
        get() = ""

    val promoImage: String
        get() = ""

    /**
     * These defaults all read recording, so an item that overrides only recording gets consistent
     * flags.
     */
    val recordingScheduled: Boolean
        get() = recording != null

    val recordingId: Int
        get() = recording?.id ?: 0

    val recordingEpisode: Boolean
        get() = recording?.isEpisodeRecording() == true

    val recordingSeries: Boolean
        get() = recording?.isSeriesRecording() == true

    val library: Boolean
        get() = recording?.library ?: false

    /**
     * Example: a program with id 0, or an item missing either time, gives false.
     */
    val canRecordEpisode: Boolean
        get() = program.id != 0 && startTime != null && endTime != null
}
