package com.example.eproxnova

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * episodes is kept raw: the server keys it by season number, and SeriesDetailScreen parses it.
 */
data class SeriesInfoResponse(
    @SerializedName("info") val info: SeriesFullInfo?,
    @SerializedName("seasons") val seasons: List<SeriesSeason>?,
    @SerializedName("episodes") val episodes: JsonElement?
)

data class SeriesSeason(
    @SerializedName("season_number") val seasonNumber: Int?
)
