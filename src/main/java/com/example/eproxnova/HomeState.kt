/*
 * Process-wide, memory-only cache of home screen lists and their category IDs, lost when the
 * process ends.
 */
package com.example.eproxnova

/**
 * Uygulama genelinde Home ekranı verilerini tutan singleton.
 */
object HomeState {
    var heroItems: List<HeroItem>? = null
    var vizyonMovies: List<MovieStream>? = null
    var yerliMovies: List<MovieStream>? = null
    var netflixMovies: List<MovieStream>? = null
    var disneyMovies: List<MovieStream>? = null
    var activeSeries: List<SeriesStream>? = null

    // Home'da bulunan kategori ID'leri
    var vizyonCatId: String? = null
    var yerliCatId: String? = null
    var netflixCatId: String? = null
    var disneyCatId: String? = null
    var seriesCatId: String? = null

    /**
     * Only heroItems marks the cache as loaded, so the other lists may still be null when this
     * returns true.
     */
    fun hasData() = heroItems != null

    /**
     * Category IDs are not reset here, so they survive a clear.
     */
    fun clear() {
        heroItems = null
        vizyonMovies = null
        yerliMovies = null
        netflixMovies = null
        disneyMovies = null
        activeSeries = null
    }
}
