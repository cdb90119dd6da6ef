/*
 * Carries a promotional link's id with its mobile image and target URLs. It is made parcelable by
 * writing the int and the two strings in a fixed order, which the parcel constructor reads back in
 * the same order.
 */
package com.fenneren.btv.api.model

import android.os.Parcel
import android.os.Parcelable

data class PromotionalLink(val id: Int,
                                   val mobileImageUrl: String,
                                   val mobileLinkUrl: String) : Parcelable {
    /**
     * Both strings are required. If the parcel holds a null at either string position, the !!
     * makes the read fail with a NullPointerException.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(mobileImageUrl)
        parcel.writeString(mobileLinkUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PromotionalLink> {
        override fun createFromParcel(parcel: Parcel): PromotionalLink {
            return PromotionalLink(parcel)
        }

        override fun newArray(size: Int): Array<PromotionalLink?> {
            return arrayOfNulls(size)
        }
    }
}
