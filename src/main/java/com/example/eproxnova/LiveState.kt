/*
 * In-memory holder for the last live selection and per-category channel lists.
 */
package com.example.eproxnova

object LiveState {
    var lastSelectedCategoryId: String? = null
    var lastSelectedStreamId: Int? = null
    var currentCategoryChannels: List<LiveStream> = emptyList()
    val channelCache = mutableMapOf<String, List<LiveStream>>()
}
