/*
 * Declares each player_api.php call the app makes as a Retrofit suspend function. All ten send the
 * credentials as query parameters. Nine choose the server operation through a defaulted action
 * parameter, so callers pass only credentials and an id. Replies are decoded straight into the
 * data classes, which is why the vod, series and live category lists all share MovieCategory. A
 * failed or undecodable reply becomes an exception in the caller's coroutine, which SeriesScreen
 * catches.
 */
package com.example.eproxnova

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Calls on the provider's player_api.php. Without an action the server answers the account's
 * user_info and server_info; a null category id leaves the filter out and lists everything.
 */
interface XstreamService {
    /**
     * The only call without an action parameter, so the reply is the account's own data, decoded
     * into AccountInfoResponse.
     */
    @GET("player_api.php")
    suspend fun getAccountInfo(
        @Query("username") username: String,
        @Query("password") password: String
    ): AccountInfoResponse

    @GET("player_api.php")
    suspend fun getMovieCategories(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_vod_categories"
    ): List<MovieCategory>

    @GET("player_api.php")
    suspend fun getMovies(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("category_id") categoryId: String? = null,
        @Query("action") action: String = "get_vod_streams"
    ): List<MovieStream>

    @GET("player_api.php")
    suspend fun getMovieInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("vod_id") movieId: Int,
        @Query("action") action: String = "get_vod_info"
    ): MovieInfoResponse

    @GET("player_api.php")
    suspend fun getSeriesCategories(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_series_categories"
    ): List<MovieCategory>

    @GET("player_api.php")
    suspend fun getSeries(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("category_id") categoryId: String? = null,
        @Query("action") action: String = "get_series"
    ): List<SeriesStream>

    /**
     * Takes the seriesId of a SeriesStream card.
     */
    @GET("player_api.php")
    suspend fun getSeriesInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("series_id") seriesId: Int,
        @Query("action") action: String = "get_series_info"
    ): SeriesInfoResponse

    @GET("player_api.php")
    suspend fun getLiveCategories(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_live_categories"
    ): List<MovieCategory>

    @GET("player_api.php")
    suspend fun getLiveStreams(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("category_id") categoryId: String? = null,
        @Query("action") action: String = "get_live_streams"
    ): List<LiveStream>

    @GET("player_api.php")
    suspend fun getShortEpg(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("stream_id") streamId: Int,
        @Query("action") action: String = "get_short_epg"
    ): EpgResponse
}
