package com.example.eproxnova

/**
 * Uygulama genelinde VOD (Filmler ve Diziler) 
 * içeriklerini önbelleğe almak için kullanılan durum yönetimi.
 */
object VODState {
    var lastSelectedMovieCategoryId: String? = null
    var lastSelectedSeriesCategoryId: String? = null
    val movieCache = mutableMapOf<String, List<MovieStream>>()
    val seriesCache = mutableMapOf<String, List<SeriesStream>>()
}
