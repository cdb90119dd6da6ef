/*
 * Gives one set of accessors over either a Schedule or a ScheduledRecording. The public
 * constructors fill one field and leave the other null. Each getter checks which field is set and
 * reads the matching value. Many getters fall back to null, zero, false or a placeholder when
 * neither side has the value. Recorded schedules are cast to RecordedSchedule to reach their
 * station, while other schedules get their station from a c_2 lookup.
 */
package com.fenneren.btv.api.model;

import com.fenneren.btv.application.c_2;

import java.util.List;

public final class ScheduleWrapper {
	/**
	 * Each public constructor sets exactly one of these two fields; the private constructor leaves
	 * both null.
	 */
	public final Schedule schedule;
	public final ScheduledRecording scheduledRecording;

	public ScheduleWrapper(Schedule schedule) {
		this.schedule = schedule;
		scheduledRecording = null;
	}

	public ScheduleWrapper(ScheduledRecording scheduledRecording) {
		this.schedule = null;
		this.scheduledRecording = scheduledRecording;
	}

	/**
	 * Leaves both fields null, so getters with fallbacks return their empty defaults, such as 0
	 * from getRecordingId.
	 */
	private ScheduleWrapper() {
		schedule = null;
		scheduledRecording = null;
	}

	/**
	 * A wrapped ScheduledRecording always counts as DVR-capable; only a Schedule consults its
	 * dvrEnabled flag.
	 */
	public boolean canDvr() {
		return this.schedule == null || this.schedule.dvrEnabled();
	}

	public boolean canRecordEpisode() {
		// Without a schedule, an episode is recordable only when both recording times are nonzero,
		// so start 0 and end 3600 gives false.
		return this.schedule != null || (scheduledRecording.startTime != 0 && scheduledRecording.endTime != 0);
	}

	public List<Airing> getSolrarel() {
		return scheduledRecording != null ? scheduledRecording.solrarel : null;
	}

	public int getEndTime() {
		return schedule != null ? schedule.endTime : scheduledRecording.endTime;
	}

	public Program getProgram() {
		if (schedule != null) {
			return schedule.program;
		} else if (scheduledRecording != null && scheduledRecording.program != null) {
			return scheduledRecording.program;
		} else {
			// When there is no program, a placeholder with zero ids, a false flag and null fields
			// is returned rather than null.
			return new Program(0, 0, false, null, null, null, null, null, null, null, null, null, null, null);
		}
	}

	public String getPromoImage() {
		return this.schedule != null ? this.schedule.getPromoImage(): null;
	}

	public String getPromoLink() {
		return this.schedule != null ? this.schedule.getPromoLink(): null;
	}

	public RecordedSchedule getRecordedSchedule() {
		// The cast runs only when isRecordedSchedule has confirmed that schedule.isRecording() is
		// true.
		return isRecordedSchedule() ? (RecordedSchedule) this.schedule : null;
	}

	public int getRecordingId() {
		// A schedule's own recording id wins; a schedule without a recording falls through, and
		// because scheduledRecording is then null the result is 0.
		if (schedule != null && schedule.recording != null) {
			return schedule.recording.id;
		} else if (scheduledRecording != null) {
			return scheduledRecording.id;
		}
		return 0;
	}

	public ScheduleOptions getScheduleOptions() {
		return schedule != null ? schedule.options : null;
	}

	public String getSeriesId() {
		if (schedule != null) {
			return schedule.program.seriesId;
		} else if (scheduledRecording != null) {
			return scheduledRecording.seriesId;
		}
		return null;
	}

	public int getStartTime() {
		return schedule != null ? schedule.startTime : scheduledRecording.startTime;
	}

	public Station getStation() {
		if (schedule != null) {
			if (isRecordedSchedule()) {
				return ((RecordedSchedule)schedule).station;
			}
			// For a plain schedule, the station comes from the c_2 lookup by stationId; a null
			// result is replaced by a Station carrying that id with empty strings and nulls.
			Station station = c_2.c().H(schedule.stationId);
			return station != null ? station : new Station(schedule.stationId, "", "", null, null);
		} else {
			return scheduledRecording.station;
		}
	}

	public String getTitle() {
		if (schedule != null) {
			return schedule.program.title;
		} else if (scheduledRecording != null) {
			return scheduledRecording.title;
		}
		return null;
	}

	public int getTotalAiringCount() {
		// Only a ScheduledRecording carries an airing count; a wrapped schedule reports 0.
		return scheduledRecording != null ? scheduledRecording.airingCount : 0;
	}

	public boolean hasPromoLink() {
		return this.schedule != null && this.schedule.hasPromoLink();
	}

	public boolean isBlackedOut() {
		return this.schedule != null && this.schedule.isBlackedOut();
	}

	public boolean isEpisodeRecording() {
		return (schedule != null && schedule.isEpisodeRecording()) || (scheduledRecording != null && scheduledRecording.isEpisodeRecording());
	}

	public boolean isRecordedSchedule() {
		return schedule != null && schedule.isRecording();
	}

	public boolean isRecordingScheduled() {
		// For a ScheduledRecording, only a positive id marks it as scheduled, so an id of 0 gives
		// false.
		return (schedule != null && schedule.isRecordingScheduled()) || (scheduledRecording != null && scheduledRecording.id > 0);
	}

	public boolean isSaveToLibrary() {
		return (schedule != null && schedule.isSaveToLibrary()) || (scheduledRecording != null && scheduledRecording.isSaveToLibrary());
	}

	public boolean isSchedule() {
		// This and isRecordedSchedule split schedules by isRecording(), so at most one of them is
		// true, and both are false for a ScheduledRecording.
		return schedule != null && !schedule.isRecording();
	}

	public boolean isScheduleLive() {
		// The wrapped schedule is passed to c_2 as is, and it is null when a ScheduledRecording is
		// wrapped.
		return c_2.c().O(schedule);
	}

	public boolean isScheduledRecording() {
		return scheduledRecording != null;
	}

	public boolean isSeries() {
		return schedule != null ? schedule.isSeries() : scheduledRecording.isSeries();
	}

	public boolean isSeriesRecording() {
		return (schedule != null && schedule.isSeriesRecording()) || (scheduledRecording != null && scheduledRecording.isSeriesRecording());
	}
}
