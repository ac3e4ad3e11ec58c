/*
 * Gson model for one programme-guide entry; every field is a nullable String, so absent JSON keys
 * give nulls instead of failing.
 */
package com.example.eproxnova

import com.google.gson.annotations.SerializedName

data class EpgListing(
    @SerializedName("id") val id: String?,
    @SerializedName("epg_id") val epgId: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("start") val start: String?,
    @SerializedName("end") val end: String?,
    @SerializedName("description") val description: String?,
    @SerializedName("channel_id") val channelId: String?,
    @SerializedName("start_timestamp") val startTimestamp: String?,
    @SerializedName("stop_timestamp") val stopTimestamp: String?,
)
