/*
 * Keeps favorite IDs for live channels, movies and series in Compose snapshot lists, so UI that
 * reads them recomposes on change. Each list is persisted as a JSON integer array under its own
 * key in one private SharedPreferences file. init must run first to fill the lists from storage.
 * Each toggle flips membership in memory and then writes that whole list back, so storage matches
 * memory once it returns. The isFavorite checks read memory only.
 */
package com.example.eproxnova

import android.content.Context

import androidx.compose.runtime.mutableStateListOf

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Uygulama genelinde favorilerin canlı tutulmasını sağlayan obje.
 * SnapshotStateList kullanarak UI tarafında değişiklikleri anlık yakalarız.
 */
object FavoriteManager {
    private const val MASTER_PREF = "eproxnova_master_storage"
    private val gson = Gson()

    val favoriteLiveIds = mutableStateListOf<Int>()
    val favoriteMovieIds = mutableStateListOf<Int>()
    val favoriteSeriesIds = mutableStateListOf<Int>()

    fun init(context: Context) {
        val prefs = context.getSharedPreferences(MASTER_PREF, Context.MODE_PRIVATE)
        
        // Missing, empty or malformed JSON leaves the target untouched, because clear runs only
        // after parsing succeeds. Duplicates in stored JSON are kept, and a later toggle removes
        // only one occurrence.
        fun load(key: String, target: MutableList<Int>) {
            val json = prefs.getString(key, null)
            if (!json.isNullOrEmpty()) {
                try {
                    val type = object : TypeToken<List<Int>>() {}.type
                    val list: List<Int> = gson.fromJson(json, type)
                    target.clear()
                    target.addAll(list)
                } catch (e: Exception) {}
            }
        }

        load("fav_live", favoriteLiveIds)
        load("fav_movie", favoriteMovieIds)
        load("fav_series", favoriteSeriesIds)
    }

    private fun save(context: Context, key: String, list: List<Int>) {
        context.getSharedPreferences(MASTER_PREF, Context.MODE_PRIVATE)
            .edit()
            .putString(key, gson.toJson(list))
            .commit() // Senkron kayıt
    }

    fun toggleFavoriteLive(context: Context, id: Int): Boolean {
        // Returns true when the ID was added and false when it was removed. For example, toggling
        // 7 twice yields true, then false, and restores the list.
        val isAdded = if (favoriteLiveIds.contains(id)) {
            favoriteLiveIds.remove(id)
            false
        } else {
            favoriteLiveIds.add(id)
            true
        }
        // A plain copy of the state list is serialized rather than the snapshot list itself.
        save(context, "fav_live", favoriteLiveIds.toList())
        return isAdded
    }

    fun toggleFavoriteMovie(context: Context, id: Int): Boolean {
        val isAdded = if (favoriteMovieIds.contains(id)) {
            favoriteMovieIds.remove(id)
            false
        } else {
            favoriteMovieIds.add(id)
            true
        }
        save(context, "fav_movie", favoriteMovieIds.toList())
        return isAdded
    }

    fun toggleFavoriteSeries(context: Context, id: Int): Boolean {
        val isAdded = if (favoriteSeriesIds.contains(id)) {
            favoriteSeriesIds.remove(id)
            false
        } else {
            favoriteSeriesIds.add(id)
            true
        }
        save(context, "fav_series", favoriteSeriesIds.toList())
        return isAdded
    }

    fun isFavoriteLive(id: Int) = favoriteLiveIds.contains(id)
    fun isFavoriteMovie(id: Int) = favoriteMovieIds.contains(id)
    fun isFavoriteSeries(id: Int) = favoriteSeriesIds.contains(id)
}
