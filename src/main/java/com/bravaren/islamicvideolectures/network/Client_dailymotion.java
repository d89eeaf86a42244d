/*
 * Retrofit declarations for Dailymotion requests; getByPlaylist fetches one page of a playlist's
 * videos and sends the page size, page index and requested field list as query parameters.
 */
package com.bravaren.islamicvideolectures.network;

import com.bravaren.islamicvideolectures.models.DM_VideoResponse;
import com.bravaren.islamicvideolectures.models.Video_DailyMotion;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface Client_dailymotion {
    /**
     * The leading slash makes the path resolve from the host root, so any path in the base URL is
     * dropped.
     */
    @GET("/Video_DailyMotion/{id}")
    Video_DailyMotion get(@Path("id") String id);

    @GET("/playlist/{id}/videos")
    Call<DM_VideoResponse> getByPlaylist(
            @Path("id") String playlistId,
            @Query("limit") int limit,
            @Query("page") int pageIndex,
            @Query("fields") String fields);
}
