/*
 * Carries the get_vod_info reply: the movie's info block and its stream record.
 */
package com.example.eproxnova

import com.google.gson.annotations.SerializedName

data class MovieInfoResponse(
    @SerializedName("info") val info: MovieInfo?,
    @SerializedName("movie_data") val movieData: MovieStream?
)
