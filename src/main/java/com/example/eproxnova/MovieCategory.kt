package com.example.eproxnova

import com.google.gson.annotations.SerializedName

/**
 * One category of the server's vod, series or live lists, which all share this shape.
 */
data class MovieCategory(
    @SerializedName("category_id") val id: String,
    @SerializedName("category_name") val name: String
)
