/*
 * Declares Retrofit calls to list, create, update and delete scheduled recordings. Each call takes
 * an @Tag object; the tagless default methods pass null, and DefaultImpls applies Kotlin-style
 * defaults where bit 1<<i of mask set replaces argument i (counted after api) with null. Every
 * DefaultImpls method throws if marker is non-null.
 */
package com.fenneren.btv.api.apis;

import com.fenneren.btv.api.body.ScheduledRecordingRequestBody;
import com.fenneren.btv.api.model.ScheduledRecording;
import com.fenneren.btv.api.response.ScheduledRecordingAiringListResponse;
import com.fenneren.btv.api.response.ScheduledRecordingListResponse;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Tag;

/**
 * Scheduled recording endpoints. The path id is the scheduled recording's id.
 */
public interface ScheduledRecordingsApi {

    /**
     * startIndex and count are primitive ints, so unlike the recordings list both are always sent;
     * 0 is a real value, not an omitted one.
     */
    @GET("recordings/scheduled")
    Call<ScheduledRecordingListResponse> scheduledRecordingList(
            @Query("start_index") int startIndex,
            @Query("count") int count,
            @Tag Object tag);

    /**
     * The same path serves the list and creation; only the method, GET or POST, differs.
     */
    @POST("recordings/scheduled")
    Call<ScheduledRecording> createScheduledRecording(
            @Body ScheduledRecordingRequestBody body,
            @Tag Object tag);

    /**
     * The path id names the scheduled recording to change, and the body carries the new values.
     */
    @PATCH("recordings/scheduled/{id}")
    Call<ScheduledRecording> updateScheduledRecording(
            @Path("id") int recordingId,
            @Body ScheduledRecordingRequestBody body,
            @Tag Object tag);

    /**
     * The path id names the scheduled recording; the response type is
     * ScheduledRecordingAiringListResponse, so callers must read a body rather than expect none.
     */
    @DELETE("recordings/scheduled/{id}")
    Call<ScheduledRecordingAiringListResponse> deleteScheduledRecording(
            @Path("id") int recordingId,
            @Tag Object tag);

    /** Without a tag, as the DefaultImpls below default it. */
    default Call<ScheduledRecording> createScheduledRecording(ScheduledRecordingRequestBody body) {
        // Passes null so the request carries no tag object.
        return createScheduledRecording(body, null);
    }

    default Call<ScheduledRecording> updateScheduledRecording(int recordingId, ScheduledRecordingRequestBody body) {
        // Delegates with a null tag, as the DefaultImpls form does with bit 4 set.
        return updateScheduledRecording(recordingId, body, null);
    }

    default Call<ScheduledRecordingAiringListResponse> deleteScheduledRecording(int recordingId) {
        // Delegates with a null tag, as the DefaultImpls form does with bit 2 set.
        return deleteScheduledRecording(recordingId, null);
    }

    // Default implementations (Kotlin default param is mapped to DefaultImpls: arg + mask + marker)
    abstract class DefaultImpls {
        /**
         * startIndex and count have no mask bits and are always passed through; tag is argument 2,
         * so mask 4 sends null.
         */
        public static Call scheduledRecordingList(
                ScheduledRecordingsApi api,
                int startIndex,
                int count,
                Object tag,
                int mask,
                Object marker
        ) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: scheduledRecordingList");
            }
            return api.scheduledRecordingList(
                    startIndex,
                    count,
                    (mask & 4) != 0 ? null : tag
            );
        }

        public static Call createScheduledRecording(
                ScheduledRecordingsApi api,
                ScheduledRecordingRequestBody body,
                Object tag,
                int mask,
                Object marker
        ) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: createScheduledRecording");
            }
            // tag is argument 1, so bit 2 of mask sends null.
            return api.createScheduledRecording(body, (mask & 2) != 0 ? null : tag);
        }

        public static Call updateScheduledRecording(
                ScheduledRecordingsApi api,
                int id,
                ScheduledRecordingRequestBody body,
                Object tag,
                int mask,
                Object marker
        ) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: updateScheduledRecording");
            }
            // tag is argument 2 after id and body, so the bit is 4.
            return api.updateScheduledRecording(id, body, (mask & 4) != 0 ? null : tag);
        }

        /**
         * The delete response lists solrarel, not an empty body.
         */
        public static Call deleteScheduledRecording(
                ScheduledRecordingsApi api,
                int id,
                Object tag,
                int mask,
                Object marker
        ) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: deleteScheduledRecording");
            }
            // tag is argument 1 after id, so bit 2 of mask sends null.
            return api.deleteScheduledRecording(id, (mask & 2) != 0 ? null : tag);
        }
    }
}
