/*
 * Gson model of one live channel, using the server's JSON field names; only streamId is
 * non-nullable.
 */
package com.example.eproxnova

import com.google.gson.annotations.SerializedName

data class LiveStream(
    @SerializedName("stream_id") val streamId: Int,
    @SerializedName("name") val name: String?,
    @SerializedName("stream_icon") val streamIcon: String?,
    @SerializedName("category_id") val categoryId: String?
)
