package com.example.eproxnova

/**
 * Holds the full live, movie and series lists for search. Null means not loaded yet.
 */
object SearchManager {
    var allLive: List<LiveStream>? = null
    var allMovies: List<MovieStream>? = null
    var allSeries: List<SeriesStream>? = null

    fun clear() {
        allLive = null
        allMovies = null
        allSeries = null
    }
}
