/*
 * Holds a broadcast station and passes it through a Parcel as id, callsign, channel and two
 * optional logo strings, written and read in that same order. It serves as a PlaybackSource by
 * exposing its id as stationId. Equality and hashing use only id.
 */
package com.fenneren.btv.api.model

import android.os.Parcel
import android.os.Parcelable
import app.solrarel.PlaybackSource

data class Station(val id : Int, val callsign : String, val channel : String, val logo : String?, val logoUrl : String?) : PlaybackSource, Parcelable {
  /**
   * Reads callsign and channel with !!, so a parcel holding nulls for them throws here.
   */
  constructor(parcel: Parcel) : this(
    parcel.readInt(),
    parcel.readString()!!, parcel.readString()!!,
    parcel.readString(),
    parcel.readString()) {
  }

  /**
   * Prefers logo and uses logoUrl only when logo is null.
   */
  val logoImage: String?
    get() = logo ?: logoUrl

  override val stationId : Int
      get() = id

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeInt(id)
    parcel.writeString(callsign)
    parcel.writeString(channel)
    parcel.writeString(logo)
    parcel.writeString(logoUrl)
  }

  override fun describeContents(): Int {
    return 0
  }

  override fun equals(other : Any?) = other is Station && this.id == other.id

  override fun hashCode() = id

  companion object CREATOR : Parcelable.Creator<Station> {
    override fun createFromParcel(parcel: Parcel): Station {
      return Station(parcel)
    }

    override fun newArray(size: Int): Array<Station?> {
      return arrayOfNulls(size)
    }
  }
}
