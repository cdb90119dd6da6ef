/*
 * Immutable record of one playback listing, holding a station id, start and end times, their
 * time-shift counterparts and a video URL, all set once by the constructor.
 */
package com.fenneren.btv.api.model;

public class PlaybackData {
	public final int stationId;
	public final int startTime;
	public final int endTime;
	public final int startTimeShift;
	public final int endTimeShift;
	public final String videoUrl;

	public PlaybackData(int stationId, int startTime, int endTime, int startTimeShift, int endTimeShift, String videoUrl) {
		this.stationId = stationId;
		this.startTime = startTime;
		this.endTime = endTime;
		this.startTimeShift = startTimeShift;
		this.endTimeShift = endTimeShift;
		this.videoUrl = videoUrl;
	}
}
