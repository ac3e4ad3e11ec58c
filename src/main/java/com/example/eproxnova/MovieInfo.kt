package com.example.eproxnova

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * The "info" part of get_vod_info. backdropPath and rating accept any JSON type.
 */
data class MovieInfo(
    @SerializedName("name") val name: String?,
    @SerializedName("movie_image") val movieImage: String?,
    @SerializedName("backdrop_path") val backdropPath: JsonElement?,
    @SerializedName("plot") val plot: String?,
    @SerializedName("description") val description: String?,
    @SerializedName("releasedate") val releaseDate: String?,
    @SerializedName("duration") val duration: String?,
    @SerializedName("rating") val rating: JsonElement?,
    @SerializedName("cast") val cast: String?,
    @SerializedName("youtube_trailer") val youtubeTrailer: String?
)
