/*
 * Shows the film catalogue as a category list beside a poster grid in landscape, or as a category
 * strip above a two-column grid in portrait. On first entry it loads the categories through
 * `RetrofitClient.xstreamService` and puts a built-in "all" entry first. It then picks a starting
 * category and sends it through the same PIN gate a user tap uses. Each change of the selected
 * category starts a film load that first checks `VODState.movieCache`. `VODState` also keeps the
 * last chosen category id, so the choice survives leaving the screen.
 */
package com.example.eproxnova

import android.content.res.Configuration
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.eproxnova.ui.theme.DarkBackground
import com.example.eproxnova.ui.theme.NeonBlue
import com.example.eproxnova.ui.theme.SurfaceVariant
import com.example.eproxnova.ui.theme.TextGray
import com.example.eproxnova.ui.theme.TextWhite

// MovieScreen: Modern rollu (scrollable) Film ekranı
@Composable
fun MovieScreen(
    username: String,
    password: String,
    onMovieClick: (MovieStream) -> Unit = {}
) {
    val configuration = LocalConfiguration.current
    // Both layout branches and the header sizes below depend on this flag, so turning the device
    // recomposes the screen with the other arrangement.
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    var categories by remember { mutableStateOf<List<MovieCategory>>(emptyList()) }
    var selectedCategory by remember { mutableStateOf<MovieCategory?>(null) }
    // Holds only the list for the selected category; the lists for all categories live in
    // `VODState.movieCache`.
    var movies by remember { mutableStateOf<List<MovieStream>>(emptyList()) }
    // Only the film load sets this flag, so the category list is never hidden behind the spinner.
    var isLoading by remember { mutableStateOf(false) }

    // PIN Logic
    var showPinDialog by remember { mutableStateOf(false) }
    // Keeps the category the user asked for while the PIN dialog is open, so that `onSuccess`
    // knows which one to open.
    var pendingCategory by remember { mutableStateOf<MovieCategory?>(null) }
    // Holds only one id, so unlocking a second protected category locks the first one again.
    var unlockedCategoryId by remember { mutableStateOf<String?>(null) }

    // Every selection, both taps and the starting choice, must go through here. Setting
    // `selectedCategory` directly would skip the PIN check. When `isAdultContent` accepts the
    // name, the category opens at once only if its id is the one already unlocked; otherwise it is
    // parked in `pendingCategory` and the dialog is shown.
    fun trySelectCategory(cat: MovieCategory) {
        if (isAdultContent(cat.name)) {
            if (unlockedCategoryId == cat.id) {
                selectedCategory = cat
            } else {
                pendingCategory = cat
                showPinDialog = true
            }
        } else {
            selectedCategory = cat
        }
    }

    // Keyed on `Unit`, so it runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        try {
            val catList = RetrofitClient.xstreamService.getMovieCategories(username, password)
            // The id "all" is a marker that the film load below turns into the unfiltered request.
            val allCategory = MovieCategory(id = "all", name = "TÜM FİLMLER")
            // Index 0 is always the built-in entry, so any server category starts at index 1.
            categories = listOf(allCategory) + catList

            // Hatırla (Movie specific)
            val lastId = VODState.lastSelectedMovieCategoryId
            // The starting category is chosen in order. First comes the remembered id, or "all" if
            // that id is gone. With nothing remembered, it takes the first name containing both
            // "2026" and "Vizyon", then index 1, then "all". For example, if the server sends [A,
            // B] and nothing matches, `categories` is [all, A, B] and A is chosen. An empty server
            // list falls back to "all".
            val defaultCat = if (lastId != null) {
                categories.find { it.id == lastId } ?: allCategory
            } else {
                // Fallback
                categories.firstOrNull { it.name.contains("2026", ignoreCase = true) && it.name.contains("Vizyon", ignoreCase = true) }
                    ?: categories.getOrNull(1)
                    ?: allCategory
            }

            // Because `unlockedCategoryId` starts as null, a remembered protected category asks
            // for the PIN again on every new entry.
            trySelectCategory(defaultCat)
        } catch (e: Exception) {
            // If the category request fails, `categories` stays empty and no film load starts.
            e.printStackTrace()
        }
    }

    // Restarts whenever `selectedCategory` changes, and the previous run is cancelled.
    LaunchedEffect(selectedCategory) {
        val cat = selectedCategory
        if (cat != null) {
            // Hatırla
            VODState.lastSelectedMovieCategoryId = cat.id

            // Only successful results are stored in the cache. A failed category is fetched again
            // the next time it is chosen, while a cached one never is.
            if (!VODState.movieCache.containsKey(cat.id)) {
                isLoading = true
                try {
                    val movieList = if (cat.id == "all") {
                        RetrofitClient.xstreamService.getMovies(username, password)
                    } else {
                        RetrofitClient.xstreamService.getMovies(username, password, categoryId = cat.id)
                    }
                    movies = movieList
                    // The cache key is the category id, with "all" included, so the full list and
                    // each filtered list are kept apart.
                    VODState.movieCache[cat.id] = movieList
                } catch (e: Exception) {
                    e.printStackTrace()
                    // A failed load clears the grid, so films from the previous category are not
                    // shown under the new name.
                    movies = emptyList()
                }
                // Reached on both success and failure, so the spinner is always removed once the
                // request ends.
                isLoading = false
            } else {
                movies = VODState.movieCache[cat.id] ?: emptyList()
            }
        }
    }

    // The outer `Box` lets the PIN dialog draw over the whole screen content.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier.fillMaxSize().background(DarkBackground).padding(if (isLandscape) 24.dp else 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.padding(bottom = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.Movie,
                    contentDescription = null,
                    modifier = Modifier.size(if (isLandscape) 32.dp else 24.dp),
                    tint = NeonBlue
                )
                Spacer(modifier = Modifier.width(12.dp))
                Text("FİLMLER", color = TextWhite, fontSize = (if (isLandscape) 28 else 20).sp, fontWeight = FontWeight.Black)
            }

            // Landscape splits the width 1:3 between categories and films; portrait stacks them.
            if (isLandscape) {
                Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // Kategoriler
                    Column(modifier = Modifier.weight(0.25f)) {
                        Text("KATEGORİLER", color = TextGray, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Spacer(modifier = Modifier.height(8.dp))
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // `selectedCategory == cat` highlights the entry equal to the current
                            // selection.
                            items(categories) { cat ->
                                CategoryItem(cat, selectedCategory == cat) { trySelectCategory(cat) }
                            }
                        }
                    }
                    Spacer(modifier = Modifier.width(24.dp))
                    // FİLMLER (Tam grid görünüm)
                    Column(modifier = Modifier.weight(0.75f)) {
                        if (isLoading) {
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = NeonBlue) }
                        } else {
                            // Adaptive columns fit as many 140dp-minimum cells as the width
                            // allows. For example, 620dp of width with 16dp spacing gives
                            // (620+16)/(140+16) = 4 columns.
                            LazyVerticalGrid(
                                columns = GridCells.Adaptive(minSize = 140.dp),
                                modifier = Modifier.fillMaxSize(),
                                horizontalArrangement = Arrangement.spacedBy(16.dp),
                                verticalArrangement = Arrangement.spacedBy(16.dp)
                            ) {
                                items(movies) { movie ->
                                    MovieItem(movie) { onMovieClick(movie) }
                                }
                            }
                        }
                    }
                }
            } else {
                // Portrait Modunda Kolon Yapısı
                Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    LazyRow(
                        modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        items(categories) { cat ->
                            CategoryItem(cat, selectedCategory == cat) { trySelectCategory(cat) }
                        }
                    }

                    if (isLoading) {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = NeonBlue) }
                    } else {
                        // Portrait always uses two columns, however wide the screen is.
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(2),
                            modifier = Modifier.fillMaxSize(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalArrangement = Arrangement.spacedBy(16.dp)
                        ) {
                            items(movies) { movie ->
                                MovieItem(movie) { onMovieClick(movie) }
                            }
                        }
                    }
                }
            }
        }

        // The selection is applied only through `onSuccess`. Dismissing clears the pending
        // category and leaves the current selection as it was.
        if (showPinDialog) {
            PinDialog(
                onDismiss = { showPinDialog = false; pendingCategory = null },
                onSuccess = {
                    showPinDialog = false
                    pendingCategory?.let {
                        // Set before `selectedCategory`, so later taps on this category skip the
                        // dialog until a different one is unlocked.
                        unlockedCategoryId = it.id
                        selectedCategory = it
                    }
                }
            )
        }
    }
}

@Composable
fun CategoryItem(category: MovieCategory, isSelected: Boolean, onClick: () -> Unit) {
    // Uses the selected colours from `isSelected` so the active category is clear in both the
    // column and the row.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        shape = RoundedCornerShape(8.dp),
        color = if (isSelected) NeonBlue else SurfaceVariant
    ) {
        Box(modifier = Modifier.padding(horizontal = 16.dp), contentAlignment = Alignment.CenterStart) {
            // `maxLines = 1` keeps each entry at its fixed 48dp height even with long category
            // names.
            Text(text = category.name, color = if (isSelected) Color.Black else TextWhite, fontSize = 14.sp, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal, maxLines = 1)
        }
    }
}

@Composable
fun MovieItem(movie: MovieStream, onClick: () -> Unit) {
    // Tracks focus from a D-pad or keyboard. The `clickable` below makes the box focusable, and
    // `onFocusChanged` sits before it so it sees that focus.
    var isFocused by remember { mutableStateOf(false) }

    // Animates between 1.0 and 1.05 instead of jumping, so a focused poster grows smoothly.
    val scale by animateFloatAsState(
        targetValue = if (isFocused) 1.05f else 1.0f,
        label = "MovieItemScale"
    )

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { isFocused = it.isFocused }
            .scale(scale)
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        // Neon Glow Backdrop (Focus durumunda)
        if (isFocused) {
            // Drawn before the `Card`, so the blurred tinted layer shows only as a glow around its
            // edges.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .blur(10.dp)
                    .background(NeonBlue.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
            )
        }

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            border = if (isFocused) BorderStroke(2.dp, NeonBlue) else null
        ) {
            Column {
                // `aspectRatio(0.7f)` means width/height = 0.7, so a 140dp-wide cell gives a
                // 200dp-tall poster. `ContentScale.Crop` fills that box and trims any overflow.
                Box(modifier = Modifier.fillMaxWidth().aspectRatio(0.7f), contentAlignment = Alignment.TopStart) {
                    AsyncImage(
                        model = movie.streamIcon,
                        contentDescription = movie.name,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                // A null film name shows as empty text, so the card height stays the same as the
                // other cards.
                Text(
                    text = movie.name ?: "",
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    color = if (isFocused) NeonBlue else TextWhite,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
            }
        }
    }
}
