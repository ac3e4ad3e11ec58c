/*
 * Describes one movie entry from the catalog JSON; Gson fills each field from the key named in its
 * annotation. Every field except streamId is nullable, so a missing key leaves it null.
 */
package com.example.eproxnova

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class MovieStream(
    @SerializedName("num") val num: Int?,
    @SerializedName("name") val name: String?,
    @SerializedName("stream_type") val streamType: String?,
    @SerializedName("stream_id") val streamId: Int,
    @SerializedName("stream_icon") val streamIcon: String?,
    @SerializedName("rating") val rating: JsonElement?,
    @SerializedName("rating_5based") val rating5Based: Double?,
    @SerializedName("added") val added: String?,
    @SerializedName("category_id") val categoryId: String?,
    @SerializedName("container_extension") val containerExtension: String?,
    @SerializedName("custom_sid") val customSid: String?,
    @SerializedName("direct_source") val directSource: String?
)
