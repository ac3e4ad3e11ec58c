/*
 * Describes a series' detail block. Gson maps each field from its annotated key; every field is
 * nullable and stays null when its key is absent.
 */
package com.example.eproxnova

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class SeriesFullInfo(
    @SerializedName("name") val name: String?,
    @SerializedName("cover") val cover: String?,
    @SerializedName("plot") val plot: String?,
    @SerializedName("cast") val cast: String?,
    @SerializedName("director") val director: String?,
    @SerializedName("genre") val genre: String?,
    @SerializedName("releaseDate") val releaseDate: String?,
    @SerializedName("rating") val rating: JsonElement?,
    @SerializedName("backdrop_path") val backdropPath: JsonElement?,
    @SerializedName("youtube_trailer") val youtubeTrailer: String?,
    @SerializedName("tmdb_id") val tmdbId: String?
)
