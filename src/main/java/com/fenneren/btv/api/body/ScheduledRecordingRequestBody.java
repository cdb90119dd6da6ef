/*
 * Builds immutable request bodies for scheduling a recording in one of two shapes, chosen by the
 * Companion factory that is called. episode sets recordingType 0 with a program id and start and
 * end times, and leaves seriesId null. series sets recordingType 1 with a series id, and leaves
 * the program id and both times null. The static episode and series methods only delegate to the
 * shared Companion instance, so all three paths yield identical objects. The nullable fields are
 * boxed Integers so that the unused ones can stay null.
 */
package com.fenneren.btv.api.body;

import java.util.Date;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ScheduledRecordingRequestBody {

    public static final Companion Companion = new Companion(null);

    /**
     * Boxed so that series bodies can leave it null; programId and startTime follow the same rule.
     */
    private final Integer endTime;
    private final boolean library;
    private final Integer programId;
    private final int recordingType;
    private final String seriesId;
    private final Integer startTime;
    private final int stationId;

    /**
     * Reachable only through the marker overload below, which the Companion factories call with a
     * null marker.
     */
    private ScheduledRecordingRequestBody(int recordingType, Integer programId, int stationId, Integer startTime, Integer endTime, boolean library, String seriesId) {
        this.recordingType = recordingType;
        this.programId = programId;
        this.stationId = stationId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.library = library;
        this.seriesId = seriesId;
    }

    /**
     * The marker argument is ignored; it only gives this overload a signature distinct from the
     * private one.
     */
    public ScheduledRecordingRequestBody(int recordingType, Integer programId, int stationId, Integer startTime, Integer endTime, boolean library, String seriesId, DefaultConstructorMarker marker) {
        this(recordingType, programId, stationId, startTime, endTime, library, seriesId);
    }

    /** Static forms of the Companion builders, for Kotlin callers. */
    public static ScheduledRecordingRequestBody episode(int programId, int stationId, Date startTime, Date endTime, boolean library) {
        return Companion.episode(programId, stationId, startTime, endTime, library);
    }

    public static ScheduledRecordingRequestBody series(String seriesId, int stationId, boolean library) {
        return Companion.series(seriesId, stationId, library);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        // Recording type 0: a single episode; times are sent in seconds since the epoch
        public final ScheduledRecordingRequestBody episode(int programId, int stationId, Date startTime, Date endTime, boolean library) {
            Intrinsics.checkNotNullParameter(startTime, "startTime");
            Intrinsics.checkNotNullParameter(endTime, "endTime");
            // Integer division drops the milliseconds, so a start of 1,700,000,000,999 ms becomes
            // 1700000000 seconds; seriesId is left null here.
            return new ScheduledRecordingRequestBody(0, Integer.valueOf(programId), stationId, Integer.valueOf((int) (startTime.getTime() / 1000)), Integer.valueOf((int) (endTime.getTime() / 1000)), library, null, null);
        }

        // Recording type 1: a whole series
        public final ScheduledRecordingRequestBody series(String seriesId, int stationId, boolean library) {
            Intrinsics.checkNotNullParameter(seriesId, "seriesId");
            return new ScheduledRecordingRequestBody(1, null, stationId, null, null, library, seriesId, null);
        }
    }

    public final Integer getEndTime() {
        return this.endTime;
    }

    public final boolean getLibrary() {
        return this.library;
    }

    public final Integer getProgramId() {
        return this.programId;
    }

    public final int getRecordingType() {
        return this.recordingType;
    }

    public final String getSeriesId() {
        return this.seriesId;
    }

    public final Integer getStartTime() {
        return this.startTime;
    }

    public final int getStationId() {
        return this.stationId;
    }
}
