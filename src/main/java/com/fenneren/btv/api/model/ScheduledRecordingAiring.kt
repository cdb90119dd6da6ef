/*
 * Holds one airing of a scheduled recording: its start, its end and an optional program. Both
 * dates are written to the parcel as epoch milliseconds, and the program is written after them.
 */
package com.fenneren.btv.api.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

data class ScheduledRecordingAiring(
  val startTime : Date,
  val endTime : Date,
  val program : Program?
) : Parcelable {
  /**
   * Reads the two longs back into Dates, then the program, in the order writeToParcel writes them.
   */
  constructor(parcel: Parcel) : this(
    Date(parcel.readLong()),
    Date(parcel.readLong()),
    parcel.readTypedObject(Program.CREATOR)) {
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeLong(startTime.time)
    parcel.writeLong(endTime.time)
    parcel.writeTypedObject(program, flags)
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object CREATOR : Parcelable.Creator<ScheduledRecordingAiring> {
    override fun createFromParcel(parcel: Parcel): ScheduledRecordingAiring {
      return ScheduledRecordingAiring(parcel)
    }

    override fun newArray(size: Int): Array<ScheduledRecordingAiring?> {
      return arrayOfNulls(size)
    }
  }

}
