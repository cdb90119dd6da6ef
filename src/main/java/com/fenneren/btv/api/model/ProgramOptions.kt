/*
 * Holds a program's options (blackout, promotional link, and DVR and trickplay restrictions) as an
 * immutable value that can travel in an Android Parcel. Each part is nullable and is written with
 * writeTypedObject, then read back with readTypedObject by the parcel constructor, so the
 * constructor and writeToParcel must list the fields in the same order. The nested DisabledFeature
 * pairs a disabled flag with an optional message and serves both dvr and trickplay.
 */
package com.fenneren.btv.api.model

import android.os.Parcel
import android.os.Parcelable
import com.fenneren.btv.util.readBooleanCompat
import com.fenneren.btv.util.writeBooleanCompat

data class ProgramOptions(
    val blackout: Blackout?,
    val promotionalLink: PromotionalLink?,
    val dvr: DisabledFeature?,
    val trickplay: DisabledFeature?
) : Parcelable {
    /**
     * readTypedObject gives back null for any option that was written as null, so missing options
     * survive the round trip. The two DisabledFeature reads map to dvr and then trickplay by
     * position alone.
     */
    constructor(parcel: Parcel) : this(
        parcel.readTypedObject(Blackout.CREATOR),
        parcel.readTypedObject(PromotionalLink.CREATOR),
        parcel.readTypedObject(DisabledFeature.CREATOR),
        parcel.readTypedObject(DisabledFeature.CREATOR)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedObject(blackout, flags)
        parcel.writeTypedObject(promotionalLink, flags)
        parcel.writeTypedObject(dvr, flags)
        parcel.writeTypedObject(trickplay, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ProgramOptions> {
        override fun createFromParcel(parcel: Parcel): ProgramOptions {
            return ProgramOptions(parcel)
        }

        override fun newArray(size: Int): Array<ProgramOptions?> {
            return arrayOfNulls(size)
        }
    }

    data class DisabledFeature(
        val disabled: Boolean,
        val message: String?
    ) : Parcelable {
        /**
         * Reads the flag and then the message, matching the order in writeToParcel. A null message
         * comes back as null.
         */
        constructor(parcel: Parcel) : this(
            parcel.readBooleanCompat(),
            parcel.readString()
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeBooleanCompat(disabled)
            parcel.writeString(message)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<DisabledFeature> {
            override fun createFromParcel(parcel: Parcel): DisabledFeature {
                return DisabledFeature(parcel)
            }

            override fun newArray(size: Int): Array<DisabledFeature?> {
                return arrayOfNulls(size)
            }
        }
    }
}
