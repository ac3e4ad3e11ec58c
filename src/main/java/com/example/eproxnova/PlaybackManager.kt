/*
 * Tracks per-stream watch progress in a Compose snapshot map, so any UI reading it recomposes on
 * change. The map is mirrored as one JSON string in shared preferences. init should run first to
 * load that string, or the map starts empty. saveProgress and clearHistory change the map and then
 * rewrite or remove the stored copy synchronously.
 */
package com.example.eproxnova

import android.content.Context
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object PlaybackManager {
    private val gson = Gson()
    private const val MASTER_PREF = "eproxnova_master_storage"

    /**
     * Keyed by stream id. Each key holds the latest progress saved for that stream.
     */
    val progressMap: SnapshotStateMap<Int, WatchProgress> = mutableStateMapOf<Int, WatchProgress>()
    
    // Fallback icon used when a progress update arrives without one
    var currentPlayingIcon: String? = null

    fun init(context: Context) {
        val sharedPref = context.getSharedPreferences(MASTER_PREF, Context.MODE_PRIVATE)
        val json = sharedPref.getString("watch_history", null)
        if (!json.isNullOrEmpty()) {
            try {
                val type = object : TypeToken<Map<Int, WatchProgress>>() {}.type
                // Parsing happens before the map is cleared, so malformed stored JSON hits the
                // empty catch and leaves the current entries untouched.
                val loaded: Map<Int, WatchProgress> = gson.fromJson(json, type)
                progressMap.clear()
                progressMap.putAll(loaded)
            } catch (e: Exception) {}
        }
    }

    fun saveProgress(
        context: Context, 
        streamId: Int, 
        name: String, 
        icon: String?, 
        position: Long, 
        duration: Long, 
        streamType: String,
        containerExtension: String
    ) {
        // A zero or negative duration means no percentage can be computed, so nothing is changed
        // or written.
        if (duration <= 0) return

        val finalIcon = if (icon.isNullOrEmpty()) currentPlayingIcon else icon
        
        // Nearly finished items are dropped from history; very short views are not recorded
        if (position > (duration * 0.95)) {
            progressMap.remove(streamId)
        } else if (position > 5000) {
            progressMap[streamId] = WatchProgress(streamId, name, finalIcon, position, duration, streamType, containerExtension)
        }

        val sharedPref = context.getSharedPreferences(MASTER_PREF, Context.MODE_PRIVATE)
        // toMap takes a plain copy for Gson to serialise, and commit blocks until the write
        // finishes.
        sharedPref.edit().putString("watch_history", gson.toJson(progressMap.toMap())).commit()
    }

    fun clearHistory(context: Context) {
        progressMap.clear()
        val sharedPref = context.getSharedPreferences(MASTER_PREF, Context.MODE_PRIVATE)
        sharedPref.edit().remove("watch_history").commit()
    }

    /**
     * Returns 0 when the stream has no saved entry.
     */
    fun getProgress(streamId: Int) = progressMap[streamId]?.position ?: 0L
}
