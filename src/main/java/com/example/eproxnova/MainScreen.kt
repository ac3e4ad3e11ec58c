/*
 * Builds the home tab from a menu row of tabs, a search field, and a feed shown while the field is
 * blank. The feed holds featured movies, recently watched items and category rows. Feed data is
 * loaded once into HomeState and reused on later visits. Search data is loaded on the first
 * non-blank query into SearchManager, which the favourites screen also reads. Taps never navigate
 * here; they leave through the five callbacks. Row titles also store a category id in VODState
 * before switching tabs.
 */
package com.example.eproxnova

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.eproxnova.ui.theme.DarkBackground
import com.example.eproxnova.ui.theme.NeonBlue
import com.example.eproxnova.ui.theme.SurfaceDark
import com.example.eproxnova.ui.theme.SurfaceVariant
import com.example.eproxnova.ui.theme.TextGray
import com.example.eproxnova.ui.theme.TextWhite

// Ana Sayfa: menü, arama, vitrin, izlemeye devam et ve kategori satırları
@Composable
fun MainScreen(
    username: String,
    password: String,
    onTabChange: (String) -> Unit,
    onMovieClick: (MovieStream) -> Unit,
    onPlayClick: (MovieStream) -> Unit,
    onSeriesClick: (SeriesStream) -> Unit,
    onLiveClick: (LiveStream) -> Unit
) {
    // Covers only the feed load; search has its own isSearching flag.
    var isLoading by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var isSearching by remember { mutableStateOf(false) }
    // Recomputed on every keystroke, but only a change between true and false restarts the search
    // effect, not each typed character.
    val searchActive = query.isNotBlank()

    // HomeState holds the rows across tab switches; heroItems is set last, so a failed load
    // leaves hasData() false and the next visit retries.
    LaunchedEffect(Unit) {
        if (!HomeState.hasData()) {
            isLoading = true
            try {
                val api = RetrofitClient.xstreamService
                val cats = api.getMovieCategories(username, password)
                // Picks the first movie category whose name contains the keyword, ignoring case;
                // for example, a category named "Vizyon Filmleri" matches "Vizyon". No match gives
                // null.
                fun catId(key: String) = cats.firstOrNull { it.name.contains(key, ignoreCase = true) }?.id
                // A null id skips the request and leaves that row null, which hides it.
                suspend fun movies(id: String?) = id?.let { api.getMovies(username, password, categoryId = it) }
                HomeState.vizyonCatId = catId("Vizyon")
                HomeState.yerliCatId = catId("Yerli")
                HomeState.netflixCatId = catId("Netflix")
                HomeState.disneyCatId = catId("Disney")
                // These requests run one after another. The first exception skips every later
                // step, including building heroItems, but keeps the rows already stored.
                HomeState.vizyonMovies = movies(HomeState.vizyonCatId)
                HomeState.yerliMovies = movies(HomeState.yerliCatId)
                HomeState.netflixMovies = movies(HomeState.netflixCatId)
                HomeState.disneyMovies = movies(HomeState.disneyCatId)
                // Only the first series category feeds the series row.
                HomeState.seriesCatId = api.getSeriesCategories(username, password).firstOrNull()?.id
                HomeState.activeSeries = HomeState.seriesCatId?.let { api.getSeries(username, password, categoryId = it) }
                // Vitrin: Vizyon satırının ilk 3 filmi, detaylarıyla
                HomeState.heroItems = HomeState.vizyonMovies.orEmpty().take(3).mapNotNull { movie ->
                    api.getMovieInfo(username, password, movie.streamId).info?.let { HeroItem(movie, it) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Cleared after success and failure alike, so a partial load still shows the rows that
            // arrived.
            isLoading = false
        }
    }

    // Arama listeleri bir kez doldurulur; a list whose request failed stays null and is asked for again.
    LaunchedEffect(searchActive) {
        // Turning false does nothing, and loaded lists stay in SearchManager for the next query.
        if (searchActive) {
            isSearching = true
            try {
                val api = RetrofitClient.xstreamService
                // Each list is fetched only while still null, in the order live, movies, series.
                // An exception stops the later requests, which are tried again when a new search
                // starts.
                if (SearchManager.allLive == null) SearchManager.allLive = api.getLiveStreams(username, password)
                if (SearchManager.allMovies == null) SearchManager.allMovies = api.getMovies(username, password)
                if (SearchManager.allSeries == null) SearchManager.allSeries = api.getSeries(username, password)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            isSearching = false
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(DarkBackground).padding(16.dp)) {
        // Menü
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The tab label itself is the value handed to onTabChange. A MovieCategory is built
            // from it only to reuse CategoryItem's look, with the home label always marked as
            // selected.
            items(listOf("Ana Sayfa", "Canlı Tv", "Film", "Dizi", "Favoriler", "Ayarlar")) { tab ->
                CategoryItem(MovieCategory(tab, tab), tab == "Ana Sayfa") { onTabChange(tab) }
            }
        }
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            label = { Text("Ara") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp)
        )

        // While the query is non-blank, the results replace the whole feed.
        if (searchActive) {
            if (isSearching) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = NeonBlue) }
            } else {
                // Case-insensitive substring match on the raw query, spaces included; for example,
                // "news" matches "World News 24". A null name never matches.
                fun matches(name: String?) = name?.contains(query, ignoreCase = true) == true
                // Results are grouped in a fixed order of live channels, then movies, then series,
                // and a list still null adds nothing.
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(SearchManager.allLive.orEmpty().filter { matches(it.name) }) { live ->
                        SearchResult(live.name, live.streamIcon, "CANLI") { onLiveClick(live) }
                    }
                    items(SearchManager.allMovies.orEmpty().filter { matches(it.name) }) { movie ->
                        SearchResult(movie.name, movie.streamIcon, "FİLM") { onMovieClick(movie) }
                    }
                    items(SearchManager.allSeries.orEmpty().filter { matches(it.name) }) { series ->
                        SearchResult(series.name, series.cover, "DİZİ") { onSeriesClick(series) }
                    }
                }
            }
        } else {
            Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                if (isLoading) {
                    Box(modifier = Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = NeonBlue) }
                }
                // Shown only when at least one hero was built. Each hero needed a detail request
                // for one of the first three new-release movies, and movies whose detail had no
                // info were dropped, so there may be fewer than three.
                HomeState.heroItems?.takeIf { it.isNotEmpty() }?.let { heroes ->
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        items(heroes) { hero -> HeroBanner(hero, Modifier.fillParentMaxWidth(0.9f), onPlayClick, onMovieClick) }
                    }
                }

                // Reading progressMap here recomposes the row when an entry changes.
                val history = PlaybackManager.progressMap.values.sortedByDescending { it.timestamp }
                // The list is sorted by descending timestamp, so the most recently played item
                // leads the row.
                if (history.isNotEmpty()) {
                    HomeRow("İzlemeye Devam Et", null) {
                        // The bar shows position divided by duration; for example, 30 of 120 fills
                        // a quarter.
                        items(history) { p ->
                            PosterCard(p.name, p.icon, p.position.toFloat() / p.duration) {
                                // Rebuilds a MovieStream from the saved entry's name, stream type,
                                // id, icon and container extension, with every other argument
                                // null, because onPlayClick takes a MovieStream.
                                onPlayClick(MovieStream(null, p.name, p.streamType, p.streamId, p.icon, null, null, null, null, p.containerExtension, null, null))
                            }
                        }
                    }
                }

                // Each row pairs a title with its movies and category id, and a row with a null or
                // empty list is skipped. A title tap stores the id in VODState first, so it is
                // already in place when the Film tab opens.
                listOf(
                    Triple("Vizyondakiler", HomeState.vizyonMovies, HomeState.vizyonCatId),
                    Triple("Yerli Filmler", HomeState.yerliMovies, HomeState.yerliCatId),
                    Triple("Netflix Filmleri", HomeState.netflixMovies, HomeState.netflixCatId),
                    Triple("Disney Filmleri", HomeState.disneyMovies, HomeState.disneyCatId)
                ).forEach { (title, movies, catId) ->
                    if (!movies.isNullOrEmpty()) {
                        // Başlık tüm kategoriyi Film sekmesinde açar
                        HomeRow(title, { VODState.lastSelectedMovieCategoryId = catId; onTabChange("Film") }) {
                            // Fixed 120 dp boxes give each MovieItem a width inside the horizontal
                            // row.
                            items(movies) { movie -> Box(modifier = Modifier.width(120.dp)) { MovieItem(movie) { onMovieClick(movie) } } }
                        }
                    }
                }
                // The series row works the same way, storing the series category id before
                // switching to the Dizi tab.
                HomeState.activeSeries?.takeIf { it.isNotEmpty() }?.let { series ->
                    HomeRow("Diziler", { VODState.lastSelectedSeriesCategoryId = HomeState.seriesCatId; onTabChange("Dizi") }) {
                        items(series) { s -> Box(modifier = Modifier.width(120.dp)) { SeriesItem(s) { onSeriesClick(s) } } }
                    }
                }
            }
        }
    }
}

/**
 * Draws a section title above a horizontal lazy row. A null onTitleClick leaves the title without
 * a click handler. The caller passes only item declarations, which run in the LazyRow's scope.
 */
@Composable
private fun HomeRow(title: String, onTitleClick: (() -> Unit)?, content: LazyListScope.() -> Unit) {
    Text(
        text = title,
        modifier = Modifier.padding(top = 20.dp, bottom = 8.dp).then(if (onTitleClick != null) Modifier.clickable { onTitleClick() } else Modifier),
        color = TextWhite,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold
    )
    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp), content = content)
}

@Composable
private fun HeroBanner(hero: HeroItem, modifier: Modifier, onPlayClick: (MovieStream) -> Unit, onMovieClick: (MovieStream) -> Unit) {
    // Fixed 200 dp height with rounded clipping, so the cropped image and the gradient stay inside
    // the card.
    Box(modifier = modifier.height(200.dp).clip(RoundedCornerShape(16.dp)).background(SurfaceDark)) {
        // Prefers the detail image and falls back to the list icon; the name below falls back the
        // same way.
        AsyncImage(
            model = hero.info.movieImage ?: hero.movie.streamIcon,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // Drawn over the image, the gradient fades to the background colour at the bottom so the
        // text on top stays readable.
        Box(modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, DarkBackground))))
        Column(modifier = Modifier.align(Alignment.BottomStart).padding(16.dp)) {
            Text(hero.info.name ?: hero.movie.name ?: "", color = TextWhite, fontSize = 20.sp, fontWeight = FontWeight.Black, maxLines = 1)
            Text(hero.info.plot ?: "", color = TextGray, fontSize = 12.sp, maxLines = 2)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Both buttons pass the list entry, not the detail info, to their callbacks.
                Button(onClick = { onPlayClick(hero.movie) }, colors = ButtonDefaults.buttonColors(containerColor = NeonBlue)) {
                    Icon(Icons.Default.PlayArrow, contentDescription = null, tint = Color.Black)
                    Text("İZLE", color = Color.Black, fontWeight = FontWeight.Bold)
                }
                TextButton(onClick = { onMovieClick(hero.movie) }) { Text("DETAYLAR", color = TextWhite) }
            }
        }
    }
}

@Composable
private fun PosterCard(name: String?, image: String?, progress: Float, onClick: () -> Unit) {
    Surface(onClick = onClick, modifier = Modifier.width(120.dp), shape = RoundedCornerShape(12.dp), color = SurfaceVariant) {
        Column {
            // An aspect ratio of 0.7 makes each 120 dp wide poster about 171 dp tall.
            AsyncImage(
                model = image,
                contentDescription = name,
                modifier = Modifier.fillMaxWidth().aspectRatio(0.7f),
                contentScale = ContentScale.Crop
            )
            LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth(), color = NeonBlue)
            Text(name ?: "", modifier = Modifier.padding(8.dp), color = TextWhite, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
    }
}

@Composable
private fun SearchResult(name: String?, image: String?, kind: String, onClick: () -> Unit) {
    // kind is a fixed label under the name that tells live, movie and series results apart.
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), color = SurfaceVariant) {
        Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // A fixed 48 dp thumbnail, cropped to fill, so icons of any shape line up.
            AsyncImage(model = image, contentDescription = null, modifier = Modifier.size(48.dp), contentScale = ContentScale.Crop)
            Spacer(modifier = Modifier.width(12.dp))
            Column {
                Text(name ?: "", color = TextWhite, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                Text(kind, color = TextGray, fontSize = 11.sp)
            }
        }
    }
}
