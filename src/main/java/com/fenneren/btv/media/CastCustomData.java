/*
 * Converts a list of Broadcast items into flat ScheduleEntry records with times stored as whole
 * seconds. It bundles these records with a station, user and market identifiers, a root schedule
 * index and stream offset, and a recording flag and id. The constructor does the forward
 * conversion once, and schedulesToPlayables runs it in reverse, rebuilding RecordedSchedule items
 * when the recording flag is set and Airing items otherwise. Every field is final and set only in
 * the constructor, so the flag picks the rebuild type for all entries alike. The round trip loses
 * sub-second precision, and in recording mode it also drops the airing id, options, blackout and
 * details flags.
 */
package com.fenneren.btv.media;

import com.fenneren.btv.api.model.Airing;
import com.fenneren.btv.api.model.PlaybackInfo;
import com.fenneren.btv.api.model.Program;
import com.fenneren.btv.api.model.ProgramOptions;
import com.fenneren.btv.api.model.RecordedSchedule;
import com.fenneren.btv.api.model.Recording;
import com.fenneren.btv.api.model.Station;

import app.solrarel.Broadcast;
import app.solrarel.ListingItemUtilsKt;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class CastCustomData {
    private final String backendUserId;
    private final String marketLocation;
    private final boolean recording;
    private final int recordingId;
    private final int rootScheduleIndex;
    private final int rootScheduleStreamOffset;
    /**
     * Holds one entry per input broadcast, in input order; the constructor never leaves it null.
     */
    private final List<CastCustomData.ScheduleEntry> schedules;
    private final Station station;
    private final String userId;

    public CastCustomData(Station station, List<? extends Broadcast> playables, int rootScheduleIndex, int rootScheduleStreamOffset, String userId, boolean recording, int recordingId, String marketLocation, String backendUserId) {
        Intrinsics.checkNotNullParameter(playables, "playables");
        this.station = station;
        this.rootScheduleIndex = rootScheduleIndex;
        this.rootScheduleStreamOffset = rootScheduleStreamOffset;
        this.userId = userId;
        this.recording = recording;
        this.recordingId = recordingId;
        this.marketLocation = marketLocation;
        this.backendUserId = backendUserId;
        // The broadcast list is converted at once into new entries, so later changes to that list
        // do not alter the stored entries.
        this.schedules = playablesToSchedules(playables);
    }

    /**
     * Presizes the list to the input length; an empty input yields an empty list.
     */
    private final List<CastCustomData.ScheduleEntry> playablesToSchedules(List<? extends Broadcast> list) {
        ArrayList arrayList = new ArrayList(list.size());
        for (Broadcast broadcast : list) {
            arrayList.add(new CastCustomData.ScheduleEntry(broadcast));
        }
        return arrayList;
    }

    /**
     * Rebuilds playable items from the stored entries, one per entry and in the same order.
     */
    public final List<Broadcast> schedulesToPlayables() {
        List<CastCustomData.ScheduleEntry> list = this.schedules;
        // A null entry list returns an empty list rather than failing.
        if (list == null) {
            return CollectionsKt.emptyList();
        }
        ArrayList arrayList = new ArrayList(list.size());
        for (CastCustomData.ScheduleEntry scheduleEntry : list) {
            // In recording mode both the entry's recording and this object's station must be
            // non-null; the checks throw on the first entry that lacks them, and the partial list
            // is discarded.
            if (this.recording) {
                Recording recording = scheduleEntry.getRecording();
                Intrinsics.checkNotNull(recording);
                Station station = this.station;
                Intrinsics.checkNotNull(station);
                // Seconds are widened to long before multiplying by 1000, because in int
                // arithmetic 1700000000 * 1000 would overflow; the result, 1700000000000 ms, has
                // lost any sub-second part.
                arrayList.add(new RecordedSchedule(scheduleEntry.getStationId(), new Date(((long) scheduleEntry.getStartTime()) * 1000), new Date(((long) scheduleEntry.getEndTime()) * 1000), scheduleEntry.getVideoUrl(), scheduleEntry.getProgram(), recording, station));
            } else {
                // A null or empty URL gives the Airing no PlaybackInfo; otherwise the URL is
                // paired with the entry's start and end time shifts.
                CharSequence videoUrl = scheduleEntry.getVideoUrl();
                // The airing id comes back from airingId, which is 0 for entries built from
                // non-airing broadcasts.
                arrayList.add(new Airing(scheduleEntry.getAiringId(), scheduleEntry.getStationId(), new Date(((long) scheduleEntry.getStartTime()) * 1000), new Date(((long) scheduleEntry.getEndTime()) * 1000), scheduleEntry.getProgram(), (videoUrl == null || videoUrl.length() == 0) ? null : new PlaybackInfo(scheduleEntry.getVideoUrl(), scheduleEntry.getStartTimeShift(), scheduleEntry.getEndTimeShift()), scheduleEntry.getRecording(), scheduleEntry.getOptions(), scheduleEntry.getBlackout(), scheduleEntry.getHaveDetails()));
            }
        }
        return arrayList;
    }

    public final String getBackendUserId() {
        return this.backendUserId;
    }

    public final String getMarketLocation() {
        return this.marketLocation;
    }

    public final boolean getRecording() {
        return this.recording;
    }

    public final int getRecordingId() {
        return this.recordingId;
    }

    public final int getRootScheduleIndex() {
        return this.rootScheduleIndex;
    }

    public final int getRootScheduleStreamOffset() {
        return this.rootScheduleStreamOffset;
    }

    public final List<CastCustomData.ScheduleEntry> getSchedules() {
        return this.schedules;
    }

    public final Station getStation() {
        return this.station;
    }

    public final String getUserId() {
        return this.userId;
    }

    /**
     * Flattened snapshot of one Broadcast, with every value read once at construction.
     */
    public static final class ScheduleEntry {
        private final boolean blackout;
        private final int stationId;
        private final int endTime;
        private final int endTimeShift;
        private final boolean haveDetails;
        private final int airingId;
        private final ProgramOptions options;
        private final Program program;
        private final Recording recording;
        private final int startTime;
        private final int startTimeShift;
        /**
         * The constructor always sets title and subtitle to null.
         */
        private final String subtitle;
        private final String title;
        private final String videoUrl;

        public ScheduleEntry(Broadcast broadcast) {
            boolean details;
            Intrinsics.checkNotNullParameter(broadcast, "playable");
            this.stationId = broadcast.getStationId();
            // Times are kept in seconds since the epoch
            this.startTime = (int) (broadcast.getStartTime().getTime() / 1000);
            // Integer division truncates, so an end of 1,700,003,600,500 ms becomes 1700003600.
            this.endTime = (int) (broadcast.getEndTime().getTime() / 1000);
            this.startTimeShift = broadcast.getStartTimeShift();
            this.endTimeShift = broadcast.getEndTimeShift();
            this.title = null;
            this.subtitle = null;
            this.videoUrl = broadcast.getVideoUrl();
            this.program = broadcast.getProgram();
            this.recording = broadcast.getRecording();
            this.options = broadcast.getOptions();
            // isAiring is checked first so that asAiring is called only for airings; its result is
            // still null-checked before use.
            if (ListingItemUtilsKt.isAiring(broadcast)) {
                Airing airing = ListingItemUtilsKt.asAiring(broadcast);
                Intrinsics.checkNotNull(airing);
                // Only solrarel carry an id; every other broadcast stores 0.
                this.airingId = airing.getId();
            } else {
                this.airingId = 0;
            }
            this.blackout = broadcast.getBlackout();
            // Non-airing broadcasts are treated as already having full details, so haveDetails
            // defaults to true for them.
            if (ListingItemUtilsKt.isAiring(broadcast)) {
                Airing airing2 = ListingItemUtilsKt.asAiring(broadcast);
                Intrinsics.checkNotNull(airing2);
                details = airing2.getHaveDetails();
            } else {
                details = true;
            }
            this.haveDetails = details;
        }

        public final boolean getBlackout() {
            return this.blackout;
        }

        public final int getEndTime() {
            return this.endTime;
        }

        public final int getEndTimeShift() {
            return this.endTimeShift;
        }

        public final boolean getHaveDetails() {
            return this.haveDetails;
        }

        public final int getAiringId() {
            return this.airingId;
        }

        public final ProgramOptions getOptions() {
            return this.options;
        }

        public final Program getProgram() {
            return this.program;
        }

        public final Recording getRecording() {
            return this.recording;
        }

        public final int getStartTime() {
            return this.startTime;
        }

        public final int getStartTimeShift() {
            return this.startTimeShift;
        }

        public final int getStationId() {
            return this.stationId;
        }

        public final String getVideoUrl() {
            return this.videoUrl;
        }
    }
}
