/*
 * Type tests and safe casts on a nullable DialogState. Each one returns false or null for a null
 * receiver or another type. Several differently named functions test the same type and behave
 * identically, so any of them can be used.
 */
package app.solrarel

import com.fenneren.btv.api.model.Airing
import com.fenneren.btv.api.model.RecordedSchedule
import com.fenneren.btv.api.model.ScheduledRecording

/** Only airings carry a promotional link that is tracked. */
fun DialogState?.isPromoEligible(): Boolean = this is Airing

fun DialogState?.isAiring(): Boolean = this is Airing

fun DialogState?.isStationItem(): Boolean = this is Airing

fun DialogState?.hasAiring(): Boolean = this is Airing

fun DialogState?.toAiring(): Airing? = this as? Airing

fun DialogState?.asAiring(): Airing? = this as? Airing

fun DialogState?.airing(): Airing? = this as? Airing

val DialogState?.airing: Airing?
    get() = this as? Airing

fun DialogState?.hasSchedule(): Boolean = this is RecordedSchedule

fun DialogState?.isRecordedItem(): Boolean = this is RecordedSchedule

fun isRecorded(item: DialogState?): Boolean = item is RecordedSchedule

fun DialogState?.toRecordedSchedule(): RecordedSchedule? = this as? RecordedSchedule

fun DialogState?.recordedSchedule(): RecordedSchedule? = this as? RecordedSchedule

fun DialogState?.isRecordingItem(): Boolean = this is ScheduledRecording

fun DialogState?.isScheduledItem(): Boolean = this is ScheduledRecording

fun DialogState?.toScheduledRecording(): ScheduledRecording? = this as? ScheduledRecording

/** An airing that is on air now. */
fun DialogState?.isLive(): Boolean = this is Airing && AiringManager.isOnAir(this)

/**
 * A null item or null category gives false; case is ignored, so "Movie" counts.
 */
fun DialogState?.isMovie(): Boolean = this?.program?.category.equals("movie", ignoreCase = true)
