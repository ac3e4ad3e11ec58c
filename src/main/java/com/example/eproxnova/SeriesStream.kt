/*
 * One entry of get_series. SeriesScreen caches these per category and shows each one as a poster
 * card.
 */
package com.example.eproxnova

import com.google.gson.annotations.SerializedName

data class SeriesStream(
    @SerializedName("series_id") val seriesId: Int,
    @SerializedName("name") val name: String?,
    @SerializedName("cover") val cover: String?,
    @SerializedName("category_id") val categoryId: String?
)
