/*
 * Models one scheduled airing on a station and carries it between Android components as a
 * Parcelable. The parcel constructor reads fields in the same order writeToParcel writes them, so
 * both must change together. Equality and hashing use only stationId, startTime and endTime, so
 * two schedules in the same slot count as equal even with different programs or recordings.
 * Whether DVR is available is left to the optional ScheduleOptions.
 */
package com.fenneren.btv.api.model

import android.os.Parcel
import android.os.Parcelable

data class Schedule(
    val stationId: Int,
    val startTime: Int,
    val endTime: Int,
    val startTimeShift: Int,
    val endTimeShift: Int,
    val airingType: String?,
    val showingType: String?,
    val videoUrl: String?,
    val program: Program,
    val recording: Recording?,
    val options: ScheduleOptions?
) : Parcelable {

    /**
     * The !! throws if program was written as null, while recording and options may come back as
     * null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readTypedObject(Program.CREATOR)!!,
        parcel.readTypedObject(Recording.CREATOR),
        parcel.readTypedObject(ScheduleOptions.CREATOR)
    )

    // A schedule is identified by its station and time slot only
    override fun equals(other: Any?): Boolean {
        return when (other) {
            is Schedule -> equals(other.stationId, other.startTime, other.endTime)
            else -> false
        }
    }

    fun equals(stationId: Int, startTime: Int, endTime: Int): Boolean {
        return this.stationId == stationId && this.startTime == startTime && this.endTime == endTime
    }

    override fun hashCode(): Int {
        // Hashes the three ints joined as a string, which agrees with equals; station 1 with times
        // 23 and 4 gives "1234", the same string as station 12 with times 3 and 4, so those hashes
        // collide.
        return (stationId.toString() + startTime + endTime).hashCode()
    }

    fun dvrEnabled(): Boolean {
        // A schedule with no options is treated as DVR-enabled.
        return options?.dvrEnabled() ?: true
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(stationId)
        parcel.writeInt(startTime)
        parcel.writeInt(endTime)
        parcel.writeInt(startTimeShift)
        parcel.writeInt(endTimeShift)
        parcel.writeString(airingType)
        parcel.writeString(showingType)
        parcel.writeString(videoUrl)
        parcel.writeTypedObject(program, flags)
        parcel.writeTypedObject(recording, flags)
        parcel.writeTypedObject(options, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Schedule> {
        override fun createFromParcel(parcel: Parcel): Schedule {
            return Schedule(parcel)
        }

        override fun newArray(size: Int): Array<Schedule?> {
            return arrayOfNulls(size)
        }
    }
}
