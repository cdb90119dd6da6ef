/*
 * Describes one recorded airing on a station, exposed as a PlaybackSource and a Broadcast. It ties
 * the program, its recording entry and the station to a time window and an optional video URL.
 * Identity depends only on the station and the time window. Instances are immutable, and
 * setRecording and setRecordingUrl return copies with one field replaced. Parcelling writes the
 * fields in declaration order, and the parcel constructor reads them back in that order.
 */
package com.fenneren.btv.api.model

import android.os.Parcel
import android.os.Parcelable
import app.solrarel.Broadcast
import app.solrarel.PlaybackSource
import com.fenneren.btv.util.readDate
import com.fenneren.btv.util.writeDate
import java.util.Date

data class RecordedSchedule(override val stationId: Int,
                                    override val startTime: Date,
                                    override val endTime: Date,
                                    override val videoUrl: String?,
                                    override val program: Program,
                                    override val recording: Recording,
                                    override val station: Station) : PlaybackSource, Broadcast, Parcelable {

    /**
     * Every field except videoUrl is non-null, so a null date or a null nested object in the
     * parcel fails at its !!.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readDate()!!,
        parcel.readDate()!!,
        parcel.readString(),
        parcel.readTypedObject(Program.CREATOR)!!,
        parcel.readTypedObject(Recording.CREATOR)!!,
        parcel.readTypedObject(Station.CREATOR)!!
    )

    /**
     * Only stationId, startTime and endTime are compared. Program, recording, station and videoUrl
     * are ignored, so a copy with a replaced recording or URL still equals the original.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is RecordedSchedule) return false
        return other.stationId == stationId && other.startTime == startTime && other.endTime == endTime
    }

    /**
     * The hash is built from the same three fields that equals uses, so equal schedules hash
     * alike. For example, station 5 running from 1000 ms to 2000 ms hashes the string "510002000".
     */
    override fun hashCode(): Int {
        return "$stationId${startTime.time}${endTime.time}".hashCode()
    }

    /**
     * Reads the cancel flag of the nested recording, so it changes only through setRecording.
     */
    val isCancelled: Boolean get() = recording.isCanceled

    /**
     * Returns a new instance and leaves this one untouched. The copy still equals this instance
     * because the identity fields are unchanged.
     */
    fun setRecording(recording: Recording): RecordedSchedule {
        return RecordedSchedule(stationId, startTime, endTime, videoUrl, program, recording, station)
    }

    /**
     * Replaces only videoUrl, which is non-null in the copy even if it was null before.
     */
    fun setRecordingUrl(recordingUrl: String): RecordedSchedule {
        return RecordedSchedule(stationId, startTime, endTime, recordingUrl, program, recording, station)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(stationId)
        parcel.writeDate(startTime)
        parcel.writeDate(endTime)
        parcel.writeString(videoUrl)
        parcel.writeTypedObject(program, flags)
        parcel.writeTypedObject(recording, flags)
        parcel.writeTypedObject(station, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    // An already recorded airing can never be scheduled for recording again
    override val canRecordEpisode: Boolean
        get() = false

    companion object CREATOR : Parcelable.Creator<RecordedSchedule> {
        override fun createFromParcel(parcel: Parcel): RecordedSchedule {
            return RecordedSchedule(parcel)
        }

        override fun newArray(size: Int): Array<RecordedSchedule?> {
            return arrayOfNulls(size)
        }
    }
}
