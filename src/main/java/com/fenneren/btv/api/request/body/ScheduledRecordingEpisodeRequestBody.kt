/*
 * Describes a single-episode recording request for one program on one station.
 */
package com.fenneren.btv.api.request.body

import java.util.Date

class ScheduledRecordingEpisodeRequestBody(
	val programId: Int,
	val stationId: Int,
	startTime: Date,
	endTime: Date,
	val library: Boolean
) {
	val recordingType: Int = 0

	// Epoch seconds
	val startTime = (startTime.time / 1000).toInt()

	/**
	 * Integer division drops leftover milliseconds, so 1999 ms becomes 1.
	 */
	val endTime = (endTime.time / 1000).toInt()
}
