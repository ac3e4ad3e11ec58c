/*
 * Builds the live TV screen from a category list, the channels of the chosen category, one shared
 * ExoPlayer and a short programme guide for the chosen channel. Choices flow as state. Picking a
 * category loads its channels through LiveState.channelCache. Picking a channel sets
 * selectedStreamId, which both builds the stream URL for VideoPlayer and starts the guide request.
 * LiveState keeps the last category, channel and channel list, so the screen reopens where the
 * user left it. Landscape puts the parts side by side, while portrait stacks categories and player
 * above channels beside the guide.
 */
package com.example.eproxnova

import android.content.res.Configuration
import android.util.Base64
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import coil.compose.AsyncImage
import com.example.eproxnova.ui.theme.DarkBackground
import com.example.eproxnova.ui.theme.NeonBlue
import com.example.eproxnova.ui.theme.NeonPink
import com.example.eproxnova.ui.theme.SurfaceVariant
import com.example.eproxnova.ui.theme.TextGray
import com.example.eproxnova.ui.theme.TextWhite
import kotlinx.coroutines.delay

// LiveScreen: kategoriler, kanallar, oynatıcı ve yayın akışı
@OptIn(UnstableApi::class)
@Composable
fun LiveScreen(username: String, password: String) {
    val context = LocalContext.current
    // Chooses between the two layouts at the bottom, and also scales the outer padding and the
    // title size.
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

    var categories by remember { mutableStateOf<List<MovieCategory>>(emptyList()) }
    var selectedCategory by remember { mutableStateOf<MovieCategory?>(null) }
    // Starts from the last shown list, so channels appear before the category request finishes.
    var channels by remember { mutableStateOf(LiveState.currentCategoryChannels) }
    // Restoring the last channel makes the player start it again as soon as the screen opens,
    // because streamUrl is built from this value.
    var selectedStreamId by remember { mutableStateOf(LiveState.lastSelectedStreamId) }
    // Null means the guide has not arrived yet and only the heading shows. An empty list means
    // there are no listings, and a message shows.
    var epg by remember { mutableStateOf<List<EpgListing>?>(null) }
    // Covers only the channel list request; the player's own buffering is tracked by
    // playerLoading.
    var isLoading by remember { mutableStateOf(false) }

    // Built like UniversalPlayerScreen's player and handed to VideoPlayer, so the listener and the
    // key handler below work on the player that plays.
    val exoPlayer = remember {
        // Cross-protocol redirects are allowed, so a stream address that redirects between http
        // and https still plays.
        val factory = DefaultHttpDataSource.Factory()
            .setUserAgent("EproxNova/1.0 (Linux;Android 11)")
            .setAllowCrossProtocolRedirects(true)
        // playWhenReady is set once here, so playback begins as soon as a stream is prepared,
        // without a separate play call.
        ExoPlayer.Builder(context).setMediaSourceFactory(DefaultMediaSourceFactory(factory)).build().apply { playWhenReady = true }
    }
    // UniversalPlayerListener fills the first four states below and SeekKeyHandler fills the last
    // two. playerArea reads all of them except duration to draw its overlays.
    val playerLoading = remember { mutableStateOf(false) }
    val duration = remember { mutableLongStateOf(0L) }
    val errorMessage = remember { mutableStateOf("") }
    val isPlaying = remember { mutableStateOf(false) }
    val seekInfoMessage = remember { mutableStateOf("") }
    val showSeekOverlay = remember { mutableStateOf(false) }
    val seekKeyHandler = remember { SeekKeyHandler(exoPlayer, seekInfoMessage, showSeekOverlay) }

    // Keyed on the remembered player, so the listener is added once. Leaving the composition
    // releases the player and stops playback.
    DisposableEffect(exoPlayer) {
        exoPlayer.addListener(UniversalPlayerListener(exoPlayer, playerLoading, duration, errorMessage, isPlaying))
        onDispose { exoPlayer.release() }
    }

    // Restarts whenever the flag changes, and a change to true hides the overlay 2000 ms later.
    // Setting it to true while it is already true leaves the running countdown unchanged.
    LaunchedEffect(showSeekOverlay.value) {
        if (showSeekOverlay.value) {
            delay(2000)
            showSeekOverlay.value = false
        }
    }

    // The remembered category is used while the server still lists it, otherwise the first one.
    LaunchedEffect(Unit) {
        // Runs once per visit. A failed request leaves categories empty and none selected, so no
        // channels load until the screen is opened again.
        try {
            categories = RetrofitClient.xstreamService.getLiveCategories(username, password)
            // An empty category list gives null here, which the channel effect ignores.
            selectedCategory = categories.find { it.id == LiveState.lastSelectedCategoryId } ?: categories.firstOrNull()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // A failed request stores nothing, so selecting the category again retries it.
    LaunchedEffect(selectedCategory) {
        val cat = selectedCategory ?: return@LaunchedEffect
        // Stored before the request, so the choice is remembered even if loading fails.
        LiveState.lastSelectedCategoryId = cat.id
        if (!LiveState.channelCache.containsKey(cat.id)) {
            isLoading = true
            try {
                // Cached per category id in LiveState, so switching back to a category makes no
                // new request.
                LiveState.channelCache[cat.id] = RetrofitClient.xstreamService.getLiveStreams(username, password, categoryId = cat.id)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            isLoading = false
        }
        // Without a cache entry the list becomes empty rather than keeping the previous category's
        // channels.
        channels = LiveState.channelCache[cat.id] ?: emptyList()
        // Kept so the list can be shown immediately the next time the screen opens.
        LiveState.currentCategoryChannels = channels
    }

    // A new channel drops the previous one's error. Titles arrive base64-encoded; a failed
    // request shows the same message as no listings.
    LaunchedEffect(selectedStreamId) {
        val id = selectedStreamId ?: return@LaunchedEffect
        errorMessage.value = ""
        // Clearing to null first hides the previous channel's guide while the new request runs.
        epg = null
        epg = try {
            // A response whose listings field is null counts as empty.
            RetrofitClient.xstreamService.getShortEpg(username, password, id).listings ?: emptyList()
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    // Joins the session base URL, the credentials and the stream id. For example, id 42 gives
    // <base>/live/<user>/<pass>/42.ts, and no selected channel gives an empty string.
    val streamUrl = selectedStreamId?.let { "${UserSession.baseUrl}/live/$username/$password/$it.ts" } ?: ""

    // Shared by the vertical list in landscape and the horizontal row in portrait. A tap changes
    // selectedCategory and so triggers the channel effect.
    val categoryItems: LazyListScope.() -> Unit = {
        items(categories) { cat -> CategoryItem(cat, selectedCategory == cat) { selectedCategory = cat } }
    }

    // The three parts are composable lambdas taking a Modifier, so each layout branch can place
    // the same content with its own weights.
    val playerArea = @Composable { modifier: Modifier ->
        Box(modifier.aspectRatio(16f / 9f).background(Color.Black).onKeyEvent(seekKeyHandler).focusable()) {
            VideoPlayer(streamUrl, Modifier.fillMaxSize(), false, exoPlayer)
            // The live badge appears only while the listener reports playback.
            if (isPlaying.value) Text("● CANLI", Modifier.align(Alignment.TopStart).padding(8.dp), color = NeonPink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            if (showSeekOverlay.value) Text(seekInfoMessage.value, Modifier.align(Alignment.Center), color = TextWhite, fontSize = 24.sp, fontWeight = FontWeight.Black)
            // Later Box children draw over earlier ones, so an error or the spinner draws above
            // the seek message. An error replaces the spinner.
            if (errorMessage.value.isNotEmpty()) Text(errorMessage.value, Modifier.align(Alignment.Center).padding(16.dp), color = Color.Red)
            else if (playerLoading.value) CircularProgressIndicator(Modifier.align(Alignment.Center), color = NeonBlue)
        }
    }

    val channelList = @Composable { modifier: Modifier ->
        if (isLoading) {
            Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = NeonBlue) }
        } else {
            LazyColumn(modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(channels) { ch ->
                    LiveChannelItem(ch, ch.streamId == selectedStreamId) {
                        selectedStreamId = ch.streamId
                        // Saved so the same channel is restored and played when the screen opens
                        // again.
                        LiveState.lastSelectedStreamId = ch.streamId
                    }
                }
            }
        }
    }

    val epgList = @Composable { modifier: Modifier ->
        Column(modifier.verticalScroll(rememberScrollState()).padding(top = 8.dp)) {
            Text("YAYIN AKIŞI", color = TextGray, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // Null shows only the heading, while an empty list adds the no-listings line.
            if (epg?.isEmpty() == true) Text("Yayın akışı bilgisi yok", color = TextGray, fontSize = 12.sp)
            epg?.forEach { listing ->
                Text(decodeBase64(listing.title), color = TextWhite, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                // Cuts times from date-time strings: drop(11) skips a ten-character date and one
                // separator, and take(5) keeps hours and minutes. For example, YYYY-MM-DD HH:MM:SS
                // shows HH:MM.
                Text("${listing.start?.drop(11)?.take(5)} - ${listing.end?.drop(11)?.take(5)}", color = NeonBlue, fontSize = 12.sp)
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(DarkBackground).padding(if (isLandscape) 24.dp else 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(modifier = Modifier.padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.LiveTv, null, Modifier.size(24.dp), tint = NeonBlue)
            Spacer(modifier = Modifier.width(12.dp))
            Text("CANLI TV", color = TextWhite, fontSize = (if (isLandscape) 28 else 20).sp, fontWeight = FontWeight.Black)
        }
        // Weights 0.2, 0.35 and 0.45 add up to 1, giving categories about a fifth, channels about
        // a third and the player with guide just under half of the width.
        if (isLandscape) {
            Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                LazyColumn(Modifier.weight(0.2f), verticalArrangement = Arrangement.spacedBy(8.dp), content = categoryItems)
                channelList(Modifier.weight(0.35f))
                Column(Modifier.weight(0.45f)) {
                    playerArea(Modifier.fillMaxWidth())
                    epgList(Modifier)
                }
            }
        } else {
            // In portrait the categories scroll sideways above a full-width player, and the
            // channels share the remaining height with the guide at 0.55 to 0.45.
            LazyRow(Modifier.fillMaxWidth().padding(bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), content = categoryItems)
            playerArea(Modifier.fillMaxWidth())
            Row(modifier = Modifier.fillMaxSize().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                channelList(Modifier.weight(0.55f))
                epgList(Modifier.weight(0.45f))
            }
        }
    }
}

/**
 * One channel row, used here and by the favourites screen. The heart button handles its own tap,
 * so toggling a favourite does not trigger the row's onClick. A selected row switches to the
 * accent colour with black text.
 */
@Composable
fun LiveChannelItem(channel: LiveStream, isSelected: Boolean, onClick: () -> Unit) {
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), color = if (isSelected) NeonBlue else SurfaceVariant) {
        Row(modifier = Modifier.padding(start = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(model = channel.streamIcon, contentDescription = null, modifier = Modifier.size(32.dp))
            Text(channel.name ?: "", Modifier.weight(1f).padding(horizontal = 8.dp), color = if (isSelected) Color.Black else TextWhite, fontSize = 14.sp, maxLines = 1)
            val context = LocalContext.current
            IconButton(onClick = { FavoriteManager.toggleFavoriteLive(context, channel.streamId) }) {
                Icon(if (FavoriteManager.isFavoriteLive(channel.streamId)) Icons.Default.Favorite else Icons.Default.FavoriteBorder, "Favori", tint = NeonPink)
            }
        }
    }
}

/**
 * Decodes base64 as UTF-8 text. Input that is not valid base64 throws, and the catch returns it
 * unchanged. Null becomes an empty string in both paths.
 */
private fun decodeBase64(text: String?): String =
    try { String(Base64.decode(text ?: "", Base64.DEFAULT), Charsets.UTF_8) } catch (e: Exception) { text ?: "" }
