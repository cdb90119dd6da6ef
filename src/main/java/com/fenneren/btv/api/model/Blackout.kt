/*
 * Carries a blackout id and message as a Parcelable; the id is written first, then the message,
 * and the parcel constructor reads them back in that same order.
 */
package com.fenneren.btv.api.model

import android.os.Parcel
import android.os.Parcelable

data class Blackout(
    val id: Int,
    val message: String
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(message)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Blackout> {
        override fun createFromParcel(parcel: Parcel): Blackout = Blackout(parcel)
        override fun newArray(size: Int): Array<Blackout?> = arrayOfNulls(size)
    }
}
