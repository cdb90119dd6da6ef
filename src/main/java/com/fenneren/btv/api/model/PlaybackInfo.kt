package com.fenneren.btv.api.model

import android.os.Parcel
import android.os.Parcelable

data class PlaybackInfo(
        val url: String,
        val startTimeShift: Int,
        val endTimeShift: Int
) : Parcelable {
    /**
     * Fields are read in the exact order writeToParcel writes them. The !! throws if the url
     * string comes back null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readInt(),
            parcel.readInt()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeInt(startTimeShift)
        parcel.writeInt(endTimeShift)
    }

    /**
     * This returns 0 because the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this CREATOR to rebuild instances. createFromParcel declares a nullable
     * return but always builds a PlaybackInfo.
     */
    companion object CREATOR : Parcelable.Creator<PlaybackInfo> {
        override fun createFromParcel(parcel: Parcel): PlaybackInfo? {
            return PlaybackInfo(parcel)
        }

        override fun newArray(size: Int): Array<PlaybackInfo?> {
            return arrayOfNulls(size)
        }
    }
}
