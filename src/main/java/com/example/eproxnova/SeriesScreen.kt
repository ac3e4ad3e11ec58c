/*
 * Shows the series catalogue as a category list and a grid of cover cards for the selected
 * category, reporting card clicks to onSeriesClick. Two effects drive it. The first runs once: it
 * loads the categories and picks the starting one. The second reruns on each new selection: it
 * stores the selection in VODState and fills series from VODState.seriesCache or from the server.
 * Landscape puts the categories in a left column beside an adaptive grid. Portrait puts them in a
 * scrolling row above a two-column grid.
 */
package com.example.eproxnova

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.eproxnova.ui.theme.DarkBackground
import com.example.eproxnova.ui.theme.NeonBlue
import com.example.eproxnova.ui.theme.TextGray
import com.example.eproxnova.ui.theme.TextWhite

// SeriesScreen: Dizi ekranı, MovieScreen'in dizi karşılığı
@Composable
fun SeriesScreen(username: String, password: String, onSeriesClick: (SeriesStream) -> Unit = {}) {
    // Chooses the layout, padding and text sizes. Both branches share the same state and effects.
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

    // Stays empty if getSeriesCategories throws. In that case no category is ever selected, so the
    // second effect returns early and no series load.
    var categories by remember { mutableStateOf<List<MovieCategory>>(emptyList()) }
    var selectedCategory by remember { mutableStateOf<MovieCategory?>(null) }
    var series by remember { mutableStateOf<List<SeriesStream>>(emptyList()) }
    var isLoading by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        try {
            val catList = RetrofitClient.xstreamService.getSeriesCategories(username, password)
            // As in MovieScreen, the synthetic "all" entry comes first and loads without a filter.
            val allCategory = MovieCategory(id = "all", name = "TÜM DİZİLER")
            categories = listOf(allCategory) + catList
            // Hatırla: the remembered category while the server still lists it, else the first
            // server category (index 1), else "all".
            val lastId = VODState.lastSelectedSeriesCategoryId
            // Example: server categories [A, B] give the list [all, A, B]. No remembered id
            // selects A. A remembered "B" selects B. A remembered id the server no longer lists
            // finds nothing and falls back to all, as does an empty server list.
            selectedCategory = (if (lastId != null) categories.find { it.id == lastId } else categories.getOrNull(1)) ?: allCategory
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // MovieCategory is a data class, so setting an equal category does not rerun this effect or
    // reload.
    LaunchedEffect(selectedCategory) {
        val cat = selectedCategory ?: return@LaunchedEffect
        // Stored before loading, so the choice is remembered for the next visit even when the
        // request fails.
        VODState.lastSelectedSeriesCategoryId = cat.id
        // Cached per category id; a failed request stores nothing, so it is retried next time.
        val cached = VODState.seriesCache[cat.id]
        if (cached != null) {
            series = cached
        } else {
            isLoading = true
            try {
                // The synthetic "all" id is never sent. It becomes null, which drops category_id
                // and lists every series, while the result is still cached under "all".
                val list = RetrofitClient.xstreamService.getSeries(username, password, categoryId = cat.id.takeIf { it != "all" })
                series = list
                VODState.seriesCache[cat.id] = list
            } catch (e: Exception) {
                e.printStackTrace()
                // Clearing on failure keeps the previous category's series from showing under the
                // new selection.
                series = emptyList()
            }
            // Reached after success and after a caught failure, so the spinner ends either way.
            // Cache hits never show it.
            isLoading = false
        }
    }

    // The highlight compares by value with selectedCategory. A click sets that state, which reruns
    // the second effect.
    val categoryItems: @Composable (MovieCategory) -> Unit = { cat ->
        CategoryItem(cat, selectedCategory == cat) { selectedCategory = cat }
    }
    // Shared by both orientations, which differ only in the column rule. While loading, the
    // spinner replaces the grid instead of drawing over it.
    val seriesGrid: @Composable (GridCells) -> Unit = { columns ->
        if (isLoading) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = NeonBlue) }
        } else {
            LazyVerticalGrid(
                columns = columns,
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(if (isLandscape) 16.dp else 12.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                items(series) { s -> SeriesItem(s) { onSeriesClick(s) } }
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(DarkBackground).padding(if (isLandscape) 24.dp else 12.dp)) {
        Row(modifier = Modifier.padding(bottom = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Tv, contentDescription = null, modifier = Modifier.size(if (isLandscape) 32.dp else 24.dp), tint = NeonBlue)
            Spacer(modifier = Modifier.width(12.dp))
            Text("DİZİLER", color = TextWhite, fontSize = (if (isLandscape) 28 else 20).sp, fontWeight = FontWeight.Black)
        }
        if (isLandscape) {
            Row(modifier = Modifier.fillMaxSize()) {
                Column(modifier = Modifier.weight(0.25f)) {
                    Text("KATEGORİLER", color = TextGray, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(8.dp))
                    LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(categories) { categoryItems(it) }
                    }
                }
                Spacer(modifier = Modifier.width(24.dp))
                Column(modifier = Modifier.weight(0.75f)) { seriesGrid(GridCells.Adaptive(minSize = 140.dp)) }
            }
        } else {
            LazyRow(modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(categories) { categoryItems(it) }
            }
            seriesGrid(GridCells.Fixed(2))
        }
    }
}

// A series card is MovieScreen's poster card, showing the series' cover and name.
@Composable
fun SeriesItem(series: SeriesStream, onClick: () -> Unit) = MovieItem(
    MovieStream(null, series.name, "series", series.seriesId, series.cover, null, null, null, series.categoryId, null, null, null),
    onClick
)
