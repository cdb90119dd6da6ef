/*
 * Declares Retrofit calls to list, update and delete recordings and to fetch a recording's URL.
 * Each call takes an @Tag object, and the tagless default methods pass null for it. DefaultImpls
 * mirrors Kotlin default arguments: bit 1<<i of mask set means argument i (counted after api)
 * takes its default, which is null here. Its marker argument must be null.
 */
package com.fenneren.btv.api.apis;

import com.fenneren.btv.api.body.RecordingRequestBody;
import com.fenneren.btv.api.model.Recording;
import com.fenneren.btv.api.model.RecordingUrl;
import com.fenneren.btv.api.response.RecordingListResponse;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Tag;

public interface RecordingsApi {

    @GET("recordings")
    Call<RecordingListResponse> recordingList(
            @Query("sortby") String sortBy,
            @Query("filter") String filter,
            @Query("start_index") Integer startIndex,
            @Query("count") Integer count,
            @Query("recording") Integer stage,
            @Query("before") Integer before,
            @Query("after") Integer after,
            @Tag Object tag);

    @PATCH("recordings/{id}")
    Call<Recording> updateRecording(
            @Path("id") int id,
            @Body RecordingRequestBody body,
            @Tag Object tag);

    @DELETE("recordings/{id}")
    Call<Void> deleteRecording(
            @Path("id") int id,
            @Tag Object tag);

    @GET("recordings/url/{id}")
    Call<RecordingUrl> recordingUrl(
            @Path("id") int id,
            @Tag Object tag);

    /** Without a tag, as the DefaultImpls below default it. */
    default Call<Recording> updateRecording(int id, RecordingRequestBody body) {
        // Passes null so the request carries no tag object.
        return updateRecording(id, body, null);
    }

    default Call<Void> deleteRecording(int id) {
        return deleteRecording(id, null);
    }

    // Default implementations (Kotlin default param is mapped to DefaultImpls: arg + mask + marker)
    abstract class DefaultImpls {
        /**
         * sortBy and filter are indexes 0 and 1 with no mask bit, so they are always passed as
         * given. Example: mask 12 (4|8) nulls startIndex and count, which then drop out of the
         * query while stage, before and after keep their values.
         */
        public static Call recordingList(
                RecordingsApi api,
                String sortBy,
                String filter,
                Integer startIndex,
                Integer count,
                Integer stage,
                Integer before,
                Integer after,
                Object tag,
                int mask,
                Object marker
        ) {
            // A non-null marker stands for a super call with defaults, which this form cannot
            // express, so it fails instead of guessing.
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: recordingList");
            }
            return api.recordingList(
                    sortBy,
                    filter,
                    (mask & 4) != 0 ? null : startIndex,
                    (mask & 8) != 0 ? null : count,
                    (mask & 16) != 0 ? null : stage,
                    (mask & 32) != 0 ? null : before,
                    (mask & 64) != 0 ? null : after,
                    (mask & 128) != 0 ? null : tag
            );
        }

        /**
         * tag is argument 1, so bit 2 of mask replaces it with null.
         */
        public static Call deleteRecording(
                RecordingsApi api,
                int id,
                Object tag,
                int mask,
                Object marker
        ) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: deleteRecording");
            }
            // mask & 2 => default tag when bit set
            return api.deleteRecording(id, (mask & 2) != 0 ? null : tag);
        }

        public static Call updateRecording(
                RecordingsApi api,
                int id,
                RecordingRequestBody body,
                Object tag,
                int mask,
                Object marker
        ) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: updateRecording");
            }
            // tag is argument 2 here, so the bit is 4, not 2 as in deleteRecording.
            return api.updateRecording(id, body, (mask & 4) != 0 ? null : tag);
        }
    }
}
