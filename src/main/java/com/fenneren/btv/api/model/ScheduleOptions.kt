/*
 * Groups optional per-airing settings (blackout, promotional link, and the DVR and trick-play
 * toggles) and parcels them for Schedule. Each field is written with writeTypedObject, which
 * records nulls, and is read back in the same order by the parcel constructor. The nested
 * DisabledFeature pairs a disabled flag with an optional message.
 */
package com.fenneren.btv.api.model

import android.os.Parcel
import android.os.Parcelable
import com.fenneren.btv.util.readBooleanCompat
import com.fenneren.btv.util.writeBooleanCompat

data class ScheduleOptions(
    val blackout: Blackout?,
    val promotionalLink: PromotionalLink?,
    val dvr: DisabledFeature?,
    val trickplay: DisabledFeature?
) : Parcelable {

    /**
     * dvr and trickplay share the DisabledFeature creator, so only their position tells them
     * apart; changing the order here or in writeToParcel swaps the two.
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

    data class DisabledFeature(
        val disabled: Boolean,
        val disabledMessage: String?,
    ) : Parcelable {

        /**
         * Reads the flag with the compat helper that matches writeBooleanCompat, then reads the
         * nullable message.
         */
        constructor(parcel: Parcel) : this(
            parcel.readBooleanCompat(),
            parcel.readString()
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeBooleanCompat(disabled)
            parcel.writeString(disabledMessage)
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

    fun dvrEnabled(): Boolean {
        // A missing dvr entry counts as enabled, and only disabled = true turns DVR off; for
        // example, disabled = false gives true.
        return dvr?.let { !it.disabled } ?: true
    }

    companion object CREATOR : Parcelable.Creator<ScheduleOptions> {
        override fun createFromParcel(parcel: Parcel): ScheduleOptions {
            return ScheduleOptions(parcel)
        }

        override fun newArray(size: Int): Array<ScheduleOptions?> {
            return arrayOfNulls(size)
        }
    }
}
