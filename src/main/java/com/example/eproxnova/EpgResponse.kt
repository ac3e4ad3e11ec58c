/*
 * Gson wrapper for the epg_listings array, which is null when the key is missing.
 */
package com.example.eproxnova

import com.google.gson.annotations.SerializedName

data class EpgResponse(
    @SerializedName("epg_listings") val listings: List<EpgListing>?,
)
