/*
 * Describes a recording entry: an id, a type code, playback progress, library and cancel flags,
 * and an optional expiry string. It is parcelable in a fixed field order. The type code is checked
 * against the two constants in the companion, and setCancelled returns a copy instead of changing
 * the entry.
 */
package com.fenneren.btv.api.model

import android.os.Parcel
import android.os.Parcelable
import com.fenneren.btv.util.readBooleanCompat
import com.fenneren.btv.util.writeBooleanCompat

data class Recording(
    val id: Int,
    val recordingType: Int,
    val playbackProgress: Int,
    val library: Boolean,
    val isCanceled: Boolean,
    val expires: String?) : Parcelable {
    /**
     * Reads in exactly the order writeToParcel writes: three ints, then the library flag, then the
     * cancel flag, then expires.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readBooleanCompat(),
        parcel.readBooleanCompat(),
        parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(recordingType)
        parcel.writeInt(playbackProgress)
        parcel.writeBooleanCompat(library)
        parcel.writeBooleanCompat(isCanceled)
        parcel.writeString(expires)
    }

    override fun describeContents(): Int = 0

    /**
     * A type code other than 0 or 1 makes both this method and isSeriesRecording return false.
     */
    fun isEpisodeRecording(): Boolean = recordingType == RECORDING_TYPE_EPISODE

    fun isSeriesRecording(): Boolean = recordingType == RECORDING_TYPE_SERIES

    /**
     * Copies every other field unchanged. Passing the copy to RecordedSchedule.setRecording is how
     * a schedule's isCancelled comes to report the new flag.
     */
    fun setCancelled(isCanceled: Boolean) : Recording {
        return Recording(id, recordingType, playbackProgress, library, isCanceled, expires)
    }

    companion object CREATOR : Parcelable.Creator<Recording> {
        const val RECORDING_TYPE_EPISODE = 0
        const val RECORDING_TYPE_SERIES = 1

        override fun createFromParcel(parcel: Parcel): Recording {
            return Recording(parcel)
        }

        override fun newArray(size: Int): Array<Recording?> {
            return arrayOfNulls(size)
        }
    }
}
