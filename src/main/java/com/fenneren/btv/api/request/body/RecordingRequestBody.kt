/*
 * Holds the library flag and playback progress sent for a recording.
 */
package com.fenneren.btv.api.request.body

class RecordingRequestBody(
	val library: Boolean,
	val playbackProgress: Int,
)
