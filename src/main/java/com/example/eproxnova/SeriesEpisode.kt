/*
 * Describes one episode of a series. Every field is a raw JsonElement, so any JSON type parses and
 * callers must convert values themselves.
 */
package com.example.eproxnova

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class SeriesEpisode(
    @SerializedName("id") val id: JsonElement?,
    @SerializedName("episode_num") val episodeNum: JsonElement?,
    @SerializedName("title") val title: JsonElement?,
    @SerializedName("container_extension") val containerExtension: JsonElement?,
    @SerializedName("info") val info: JsonElement?
)
