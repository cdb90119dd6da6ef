/*
 * Declares Retrofit calls for the user's lineup and for airings. Each call carries an @Tag object
 * that Retrofit attaches to the request, and the caller decides when to execute or enqueue the
 * returned Call.
 */
package com.fenneren.btv.api.apis;

import com.fenneren.btv.api.model.Airing;
import com.fenneren.btv.api.model.Lineup;
import com.fenneren.btv.api.response.AiringListResponse;
import com.fenneren.btv.api.response.AiringPlaybackResponse;

import retrofit2.Call;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Tag;

public interface LineupApi {

    @GET("user/lineup")
    Call<Lineup> lineup(@Tag Object tag);

    /**
     * airingList and airingPlayback send identical query parameters and differ only in path and
     * response type; channels is a single string, not a list.
     */
    @GET("solrarel")
    Call<AiringListResponse> airingList(
            @Query("start_time") long startTime,
            @Query("duration") int duration,
            @Query("channels") String channels,
            @Tag Object tag);

    @GET("solrarel/playback")
    Call<AiringPlaybackResponse> airingPlayback(
            @Query("start_time") long startTime,
            @Query("duration") int duration,
            @Query("channels") String channels,
            @Tag Object tag);

    /**
     * The airing id is put into the path, so no query is sent.
     */
    @GET("solrarel/{id}")
    Call<Airing> airingDetails(
            @Path("id") int airingId,
            @Tag Object tag);

}
