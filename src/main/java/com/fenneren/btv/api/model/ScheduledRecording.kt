/*
 * Holds one scheduled recording, as read by Gson (the JSON key "program" fills _program) and
 * passed between Android components as a Parcel. The parcel constructor reads fields in the same
 * order writeToParcel writes them, so the two must change together. The derived properties answer
 * the DialogState members from the stored fields. Equality and hashing use only id.
 */
package com.fenneren.btv.api.model

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import app.solrarel.DialogState
import com.fenneren.btv.util.readBooleanCompat
import com.fenneren.btv.util.readDate
import com.fenneren.btv.util.writeBooleanCompat
import com.fenneren.btv.util.writeDate
import com.google.gson.annotations.SerializedName
import java.util.Date

data class ScheduledRecording(
  val id : Int,
  val recordingType : Int,
  override val startTime : Date?,
  override val endTime : Date?,
  val airingCount : Int,
  override val library : Boolean,
  override val title : String,
  override val seriesId : String?,
  override val station : Station,
  @SerializedName("program") val _program : Program?,
  val solrarel : List<ScheduledRecordingAiring>?,
  val updatedSolrarel : List<ScheduledRecordingAiring>?
) : DialogState, Parcelable {
  /**
   * Reads fields in writeToParcel's order. Title and station are forced non-null with !!, so a
   * parcel without them throws here.
   */
  constructor(parcel: Parcel) : this(
    parcel.readInt(),
    parcel.readInt(),
    parcel.readDate(),
    parcel.readDate(),
    parcel.readInt(),
    parcel.readBooleanCompat(),
    parcel.readString()!!,
    parcel.readString(),
    parcel.readTypedObject(Station.CREATOR)!!,
    parcel.readTypedObject(Program.CREATOR),
    parcel.createTypedArrayList(ScheduledRecordingAiring.CREATOR),
    parcel.createTypedArrayList(ScheduledRecordingAiring.CREATOR)) {
  }

  override val program : Program
      get() = _program ?: Program(0, 0, title, null, null, null, null, null, null, seriesId, null, null)

  override val recordingId : Int
      get() = id

  /**
   * A null seriesId and an empty one both count as not a series.
   */
  override val isSeries : Boolean
      get() = !TextUtils.isEmpty(seriesId)

  override val recordingScheduled : Boolean
      get() = id != 0

  override val canRecordEpisode : Boolean
      get() = program.id != 0 && startTime != null && endTime != null

  /**
   * recordingType 0 means episode and 1 means series, so any other value makes both of these
   * false.
   */
  override val recordingEpisode : Boolean
      get() = recordingType == 0

  override val recordingSeries : Boolean
      get() = recordingType == 1

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeInt(id)
    parcel.writeInt(recordingType)
    parcel.writeDate(startTime)
    parcel.writeDate(endTime)
    parcel.writeInt(airingCount)
    parcel.writeBooleanCompat(library)
    parcel.writeString(title)
    parcel.writeString(seriesId)
    parcel.writeTypedObject(station, flags)
    parcel.writeTypedObject(_program, flags)
    parcel.writeTypedList(solrarel)
    parcel.writeTypedList(updatedSolrarel)
  }

  override fun describeContents(): Int {
    return 0
  }
  /**
   * Two entries with the same id are equal even if every other field differs, and hashCode returns
   * that same id.
   */
  override fun equals(other : Any?) = other is ScheduledRecording && this.id == other.id

  override fun hashCode() = id

  companion object CREATOR : Parcelable.Creator<ScheduledRecording> {
    override fun createFromParcel(parcel: Parcel): ScheduledRecording {
      return ScheduledRecording(parcel)
    }

    override fun newArray(size: Int): Array<ScheduledRecording?> {
      return arrayOfNulls(size)
    }
  }
}
