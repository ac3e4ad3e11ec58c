/*
 * Holds the saved playback position and duration of one stream, stamped with its creation time.
 */
package com.example.eproxnova

data class WatchProgress(
    val streamId: Int,
    val name: String,
    val icon: String?,
    val position: Long,
    val duration: Long,
    val streamType: String,
    val containerExtension: String,
    val timestamp: Long = System.currentTimeMillis()
)
