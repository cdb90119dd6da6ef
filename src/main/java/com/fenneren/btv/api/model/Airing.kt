/*
 * Represents one scheduled program on a channel as a Parcelable that implements Broadcast. Most
 * Broadcast properties come from the nullable playback and options objects and fall back to an
 * empty string, zero or enabled when these are missing. The set methods build a new Airing with
 * chosen fields replaced. The parcel constructor must read fields in the same order that
 * writeToParcel writes them.
 */
package com.fenneren.btv.api.model

import android.os.Parcel
import android.os.Parcelable
import com.fenneren.btv.util.readBooleanCompat
import com.fenneren.btv.util.readDate
import com.fenneren.btv.util.writeBooleanCompat
import com.fenneren.btv.util.writeDate
import java.util.Date
import app.solrarel.AiringManager
import app.solrarel.Broadcast

data class Airing(
    val id: Int,
    val channelId: Int,
    override val startTime: Date,
    override val endTime: Date,
    override val program: Program,
    val playback: PlaybackInfo?,
    override val recording: Recording?,
    override val options: ProgramOptions?,
    override val blackout: Boolean,
    val haveDetails: Boolean
) : Broadcast, Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them. A null start or end date makes
     * the !! throw.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        readDate(parcel)!!,
        readDate(parcel)!!,
        parcel.readTypedObject(Program.CREATOR)!!,
        parcel.readTypedObject(PlaybackInfo.CREATOR),
        parcel.readTypedObject(Recording.CREATOR),
        parcel.readTypedObject(ProgramOptions.CREATOR),
        readBooleanCompat(parcel),
        readBooleanCompat(parcel)
    )

    override val blackoutMessage: String get() = options?.blackout?.message ?: ""

    /**
     * Enabled unless options explicitly mark DVR disabled, so a missing options or dvr object
     * counts as enabled.
     */
    override val dvrEnabled: Boolean get() = options?.dvr?.disabled != true

    override val dvrMessage: String get() = options?.dvr?.message ?: ""

    override val endTimeShift: Int get() = playback?.endTimeShift ?: 0

    override val promoImage: String get() = options?.promotionalLink?.mobileImageUrl ?: ""

    override val promoLink: Boolean get() = options?.promotionalLink != null

    override val promoUrl: String get() = options?.promotionalLink?.mobileLinkUrl ?: ""

    override val recordingScheduled: Boolean get() = recording != null

    override val startTimeShift: Int get() = playback?.startTimeShift ?: 0

    /**
     * Uses the shared AiringManager lookup once it is initialized; before that it returns a
     * placeholder station with id 0 and empty strings.
     */
    override val station: Station get() {
        return if (AiringManager.isInitialized) {
            // If the channel id has no matching station, the !! throws a NullPointerException.
            AiringManager.findStation(channelId)!!
        } else {
            Station(0, "", "", null, null)
        }
    }

    override val trickplayEnabled: Boolean get() = options?.trickplay?.disabled != true

    override val trickplayMessage: String get() = options?.trickplay?.message ?: ""

    override val stationId: Int get() = channelId

    override val videoUrl: String get() = playback?.url ?: ""

    /**
     * Keeps this airing's id, times, playback and blackout, takes program, recording and options
     * from details, and always sets haveDetails to true.
     */
    fun setDetails(details: Airing): Airing {
        return Airing(
            this.id,
            this.stationId,
            this.startTime,
            this.endTime,
            details.program,
            this.playback,
            details.recording,
            details.options,
            this.blackout,
            true
        )
    }

    /**
     * Returns a copy with only playback replaced; passing null clears the URL and time shifts, so
     * they read as empty and zero.
     */
    fun setPlaybackInfo(info: PlaybackInfo?): Airing {
        return Airing(
            this.id,
            this.stationId,
            this.startTime,
            this.endTime,
            this.program,
            info,
            this.recording,
            this.options,
            this.blackout,
            this.haveDetails
        )
    }

    /**
     * Returns a copy with only recording replaced, which also decides recordingScheduled on the
     * result.
     */
    fun setRecording(recording: Recording?): Airing {
        return Airing(
            this.id,
            stationId,
            startTime,
            endTime,
            program,
            playback,
            recording,
            options,
            blackout,
            haveDetails
        )
    }

    /**
     * Matches by station and exact start and end instead of id, for comparing solrarel whose ids
     * may differ.
     */
    fun equals(me: Int, myStart: Date, myEnd: Date): Boolean {
        return stationId == me && startTime == myStart && endTime == myEnd
    }

    /**
     * Compares only by id, so two airings with the same id but different playback or details are
     * equal; hashCode returns id to match.
     */
    override fun equals(other: Any?): Boolean = other is Airing && this.id == other.id

    override fun hashCode(): Int = id

    fun endsAfter(time: Date): Boolean = endTime.after(time)

    fun startsAfter(time: Date): Boolean = startTime.after(time)

    /**
     * The millisecond overloads wrap the value in a Date and defer to the Date versions.
     */
    fun endsAfter(millis: Long): Boolean = endsAfter(Date(millis))

    fun startsAfter(millis: Long): Boolean = startsAfter(Date(millis))

    fun endsBefore(time: Date): Boolean = endTime.before(time)

    fun startsBefore(time: Date): Boolean = startTime.before(time)

    fun endsBefore(millis: Long): Boolean = endsBefore(Date(millis))

    fun startsBefore(millis: Long): Boolean = startsBefore(Date(millis))

    /**
     * Inclusive check: an airing ending at 20:00 endsBy 20:00 is true, while endsBefore 20:00 is
     * false.
     */
    fun endsBy(time: Date): Boolean = endTime <= time

    fun startsBy(time: Date): Boolean = startTime <= time

    fun endsBy(millis: Long): Boolean = endsBy(Date(millis))

    fun startsBy(millis: Long): Boolean = startsBy(Date(millis))

    override fun describeContents(): Int = 0

    /**
     * The write order here must match the read order of the parcel constructor, or fields shift
     * when read back.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(id)
        out.writeInt(channelId)
        writeDate(out, startTime)
        writeDate(out, endTime)
        out.writeTypedObject(program, flags)
        out.writeTypedObject(playback, flags)
        out.writeTypedObject(recording, flags)
        out.writeTypedObject(options, flags)
        writeBooleanCompat(out, blackout)
        writeBooleanCompat(out, haveDetails)
    }

    companion object CREATOR : android.os.Parcelable.Creator<Airing> {
        override fun createFromParcel(parcel: Parcel): Airing = Airing(parcel)

        override fun newArray(size: Int): Array<Airing?> = arrayOfNulls(size)
    }
}
