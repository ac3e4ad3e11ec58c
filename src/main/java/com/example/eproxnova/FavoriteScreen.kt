/*
 * Lists the live channels the user has marked as favourites by matching the stream ids in
 * FavoriteManager against the full live channel list. That list is shared through
 * SearchManager.allLive. It is fetched from the server only when no other screen has loaded it
 * yet, and the fetched copy is kept there for later visits. Each row is a LiveChannelItem whose
 * tap hands the channel to onPlayChannel.
 */
package com.example.eproxnova

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.eproxnova.ui.theme.DarkBackground
import com.example.eproxnova.ui.theme.NeonBlue
import com.example.eproxnova.ui.theme.NeonPink
import com.example.eproxnova.ui.theme.TextGray
import com.example.eproxnova.ui.theme.TextWhite

// FavoriteScreen: favori canlı kanallar, sunucunun kanal listesinden bulunur
@Composable
fun FavoriteScreen(username: String, password: String, onPlayChannel: (LiveStream) -> Unit) {
    // Seeded from the shared cache, so a list already loaded by search shows at once without a
    // spinner.
    var allLive by remember { mutableStateOf(SearchManager.allLive) }
    var isLoading by remember { mutableStateOf(false) }

    // Runs once each time the screen enters composition. On failure the cache stays null and the
    // empty-favourites message shows, and the next visit tries again.
    LaunchedEffect(Unit) {
        if (SearchManager.allLive == null) {
            isLoading = true
            try {
                SearchManager.allLive = RetrofitClient.xstreamService.getLiveStreams(username, password)
                allLive = SearchManager.allLive
            } catch (e: Exception) {
                e.printStackTrace()
            }
            isLoading = false
        }
    }

    // Follows the iteration order of favoriteLiveIds and drops ids the server list lacks. For
    // example, ids [7, 3] against channels 3 and 9 give only channel 3. A null list gives an empty
    // result.
    val favorites = FavoriteManager.favoriteLiveIds.mapNotNull { id -> allLive?.find { it.streamId == id } }

    Column(modifier = Modifier.fillMaxSize().background(DarkBackground).padding(12.dp)) {
        Row(modifier = Modifier.padding(bottom = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Favorite, null, Modifier.size(24.dp), tint = NeonPink)
            Spacer(modifier = Modifier.width(12.dp))
            Text("FAVORİLER", color = TextWhite, fontSize = 20.sp, fontWeight = FontWeight.Black)
        }
        when {
            isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = NeonBlue) }
            favorites.isEmpty() -> Text("Henüz favori kanal yok", color = TextGray)
            else -> LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are never drawn as selected here, and the heart inside each row can remove
                // the favourite.
                items(favorites) { ch -> LiveChannelItem(ch, false) { onPlayChannel(ch) } }
            }
        }
    }
}
