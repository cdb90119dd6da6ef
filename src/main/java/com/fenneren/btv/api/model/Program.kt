/*
 * Holds one program's catalogue details and can travel between Android components as a Parcelable.
 * The secondary constructor rebuilds it by reading values in the same order that writeToParcel
 * writes them, two ints then ten strings. isSeries derives the series flag from seriesId.
 */
package com.fenneren.btv.api.model

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.fenneren.btv.util.JsonUtils

data class Program(
        val id: Int,
        val releaseYear: Int,
        val title: String,
        val episodeTitle: String?,
        @field:JsonUtils.SerializationControl(serialize = false) val description: String?,
        val season: String?,
        val episode: String?,
        val movieRating: String?,
        val tvRating: String?,
        val seriesId: String?,
        val category: String?,
        val subcategory: String?
) : Parcelable {
    /**
     * Only title is forced non-null with !!, which throws if it was null. Every other string may
     * round-trip as null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString()) {
    }

    /**
     * Changing this order or adding a field requires the same change in the Parcel constructor, or
     * the values will be read into the wrong properties.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(releaseYear)
        parcel.writeString(title)
        parcel.writeString(episodeTitle)
        parcel.writeString(description)
        parcel.writeString(season)
        parcel.writeString(episode)
        parcel.writeString(movieRating)
        parcel.writeString(tvRating)
        parcel.writeString(seriesId)
        parcel.writeString(category)
        parcel.writeString(subcategory)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * This is false for both a null and an empty seriesId, so "" and null count as not a series,
     * while "42" counts as one.
     */
    val isSeries: Boolean get() = !TextUtils.isEmpty(seriesId)

    /**
     * Android finds this CREATOR by name to rebuild instances, and newArray supplies typed arrays
     * for parcelled lists.
     */
    companion object CREATOR : Parcelable.Creator<Program> {
        override fun createFromParcel(parcel: Parcel): Program {
            return Program(parcel)
        }

        override fun newArray(size: Int): Array<Program?> {
            return arrayOfNulls(size)
        }
    }
}
