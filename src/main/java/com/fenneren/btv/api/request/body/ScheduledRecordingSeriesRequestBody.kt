/*
 * Describes a series recording request, with recording type 1 where the episode body uses 0.
 */
package com.fenneren.btv.api.request.body

class ScheduledRecordingSeriesRequestBody(
	val seriesId: String,
	val stationId: Int,
	val library: Boolean
) {
	val recordingType: Int = 1
}
