/*
 * Shows one series in detail. It loads the series info from the remote service once for each
 * series id, then draws a blurred backdrop, a poster with header text, a row of season chips and a
 * row of episode cards for the chosen season. SeriesDetailScreen owns the shared state: the loaded
 * response, a loading flag and the selected season number. The season chips write that number, and
 * the episode parsing reads it to pick which list to show. SeriesHeaderInfo reads and toggles the
 * favorite flag through FavoriteManager. EpisodeCard draws one episode and passes its click back
 * up, where the episode and the series cover go to onEpisodeClick.
 */
package com.example.eproxnova

import android.content.res.Configuration
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.eproxnova.ui.theme.DarkBackground
import com.example.eproxnova.ui.theme.NeonPink
import com.example.eproxnova.ui.theme.NeonPurple
import com.example.eproxnova.ui.theme.SurfaceVariant
import com.example.eproxnova.ui.theme.TextWhite
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Entry point for the screen; the caller gets navigation events only through the two callbacks,
 * which default to doing nothing.
 */
@Composable
fun SeriesDetailScreen(
    username: String,
    password: String,
    seriesId: Int,
    onBackClick: () -> Unit = {},
    onEpisodeClick: (SeriesEpisode, String) -> Unit = { _, _ -> }
) {
    val configuration = LocalConfiguration.current
    // Read on every recomposition, so rotating the device switches between the side-by-side header
    // and the stacked header, and between 48dp and 16dp page padding.
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    
    // Null means either still loading or failed; isLoading tells the two apart when the UI
    // branches below.
    var seriesInfo by remember { mutableStateOf<SeriesInfoResponse?>(null) }
    // Starts at 1 so a response with no seasons still has a season to look up; the effect below
    // replaces it with the first listed season once data arrives.
    var selectedSeasonNumber by remember { mutableIntStateOf(1) }
    var isLoading by remember { mutableStateOf(true) }

    // Keyed on seriesId, so the request runs on first composition and again only when a different
    // series id is passed in.
    LaunchedEffect(seriesId) {
        try {
            val info = RetrofitClient.xstreamService.getSeriesInfo(username, password, seriesId = seriesId)
            seriesInfo = info
            // Only the first season in the list is used as the initial choice; a season with a
            // null number falls back to 1.
            info.seasons?.firstOrNull()?.let {
                selectedSeasonNumber = it.seasonNumber ?: 1
            }
        } catch (e: Exception) {
            // A failed request leaves seriesInfo null, which the UI below shows as the error
            // message with a back button.
            e.printStackTrace()
        }
        // Runs after both success and failure, so the spinner always ends once the request
        // finishes.
        isLoading = false
    }

    Box(modifier = Modifier.fillMaxSize().background(DarkBackground)) {
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = NeonPurple)
        } else {
            // Copied into a local val so the null check smart-casts for the rest of this branch.
            val data = seriesInfo
            if (data == null) {
                Column(modifier = Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Dizi bilgileri yüklenemedi", color = TextWhite)
                    Spacer(Modifier.height(16.dp))
                    Button(onClick = onBackClick, colors = ButtonDefaults.buttonColors(containerColor = NeonPurple)) { Text("Geri") }
                }
            } else {
                // Arkaplan/Blurred Arka plan
                val backdrop = data.info?.backdropPath?.let { element ->
                    when {
                        // The backdrop field may be a JSON array or a single string; from an array
                        // only the first entry is used, and an empty array or any other shape
                        // gives null, so the series cover is used instead.
                        element.isJsonArray && element.asJsonArray.size() > 0 -> element.asJsonArray[0].asString
                        element.isJsonPrimitive -> element.asString
                        else -> null
                    }
                } ?: data.info?.cover

                // Drawn first and at 30% opacity with a 20dp blur, so it sits behind everything
                // else as a faint background.
                AsyncImage(
                    model = backdrop,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize().blur(20.dp),
                    contentScale = ContentScale.Crop,
                    alpha = 0.3f
                )
                
                // Fades from transparent at the top to the screen background at the bottom, so the
                // backdrop blends out below the header.
                Box(modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(colors = listOf(Color.Transparent, DarkBackground))))

                // One vertical scroll holds the whole page; the season and episode rows scroll
                // sideways on their own.
                Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(if(isLandscape) 48.dp else 16.dp)) {
                    IconButton(onClick = onBackClick, modifier = Modifier.padding(bottom = 16.dp)) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Geri", tint = Color.White)
                    }

                    // Header
                    if (isLandscape) {
                        Row(modifier = Modifier.fillMaxWidth()) {
                            Card(
                                modifier = Modifier.size(220.dp, 320.dp),
                                shape = RoundedCornerShape(12.dp),
                                elevation = CardDefaults.cardElevation(8.dp)
                            ) {
                                AsyncImage(
                                    model = data.info?.cover,
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop
                                )
                            }
                            Spacer(Modifier.width(48.dp))
                            // The weight gives the header text all the width left after the fixed
                            // 220dp poster and the 48dp gap.
                            Column(modifier = Modifier.weight(1f)) {
                                SeriesHeaderInfo(seriesId, data)
                            }
                        }
                    } else {
                        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                            Card(
                                modifier = Modifier.width(200.dp).height(300.dp),
                                shape = RoundedCornerShape(12.dp)
                            ) {
                                AsyncImage(
                                    model = data.info?.cover,
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop
                                )
                            }
                            Spacer(Modifier.height(24.dp))
                            // In portrait the header is centered under the poster;
                            // SeriesHeaderInfo also uses the smaller title size for this
                            // alignment.
                            SeriesHeaderInfo(seriesId, data, TextAlign.Center)
                        }
                    }

                    Spacer(Modifier.height(40.dp))

                    // BÖLÜM SEÇİM ŞERİDİ (Season Selector)
                    Text("SEZONLAR", color = TextWhite, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(12.dp))
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // A missing season list shows an empty row, while the episode lookup below
                        // still falls back to whatever seasons the episodes map holds.
                        items(data.seasons ?: emptyList()) { season ->
                            val isSelected = selectedSeasonNumber == season.seasonNumber
                            // Each chip keeps its own focus and press flags, remembered per item,
                            // so only the focused or pressed chip is enlarged.
                            var isFocused by remember { mutableStateOf(false) }
                            var isPressed by remember { mutableStateOf(false) }

                            val interactionSource = remember { MutableInteractionSource() }
                            val shouldAnimate = isFocusedOrPressed(
                                isFocused = isFocused,
                                isPressed = isPressed
                            )

                            // The chip grows to 1.15 times its size while isFocusedOrPressed
                            // returns true.
                            val scale = if (shouldAnimate) 1.15f else 1f

                            // The wrapper box, not the chip, carries the focus tracking, scaling
                            // and key handling, so the scale covers the whole chip.
                            Box(
                                modifier = Modifier
                                    .onFocusChanged { isFocused = it.isFocused }
                                    .scale(scale)
                                    .onKeyEvent { keyEvent ->
                                        when (keyEvent.key) {
                                            // Only the center and Enter keys are handled here;
                                            // every other key returns false and passes on.
                                            Key.DirectionCenter, Key.Enter -> {
                                                when (keyEvent.type) {
                                                    // Key down sets the press flag alone, so the chip
                                                    // grows while the key is held, and the season
                                                    // changes only on release.
                                                    KeyEventType.KeyDown -> {
                                                        isPressed = true
                                                        true
                                                    }
                                                    // On release the press flag clears and the season is
                                                    // selected; returning true marks the event as
                                                    // consumed.
                                                    KeyEventType.KeyUp -> {
                                                        isPressed = false
                                                        // A season with a null number selects season 1, but
                                                        // its own chip is never shown as selected, because
                                                        // isSelected compares against the null value.
                                                        selectedSeasonNumber = season.seasonNumber ?: 1
                                                        true
                                                    }
                                                    else -> false
                                                }
                                            }
                                            else -> false
                                        }
                                    }
                            ) {
                                // The touch path sets the press flag and clears it again within
                                // one callback, so what remains afterwards is the season change.
                                FilterChip(
                                    selected = isSelected,
                                    onClick = {
                                        isPressed = true
                                        selectedSeasonNumber = season.seasonNumber ?: 1
                                        isPressed = false
                                    },
                                    label = { Text("Sezon ${season.seasonNumber}", fontSize = 16.sp) },
                                    colors = FilterChipDefaults.filterChipColors(
                                        selectedContainerColor = NeonPurple,
                                        selectedLabelColor = Color.White,
                                        containerColor = SurfaceVariant,
                                        labelColor = TextWhite
                                    ),
                                    interactionSource = interactionSource,
                                    modifier = Modifier.height(48.dp)
                                )
                            }
                        }
                    }

                    Spacer(Modifier.height(32.dp))

                    // BÖLÜM LİSTESİ
                    Text("BÖLÜMLER", color = TextWhite, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(12.dp))
                    
                    // Seçili sezonun bölümlerini getir
                    val activeEpisodes = remember(data.episodes, selectedSeasonNumber) {
                        try {
                            val gson = Gson()
                            val episodeMap = mutableMapOf<String, List<SeriesEpisode>>()
                            // TypeToken keeps the generic element type, so Gson builds
                            // SeriesEpisode objects rather than plain maps.
                            val listType = object : TypeToken<List<SeriesEpisode>>() {}.type
                            
                            // Episodes arrive as a JSON object keyed by season; any other shape
                            // leaves the map empty, and the result is then an empty list.
                            data.episodes?.let { element ->
                                if (element.isJsonObject) {
                                    element.asJsonObject.entrySet().forEach { entry ->
                                        val epElement = entry.value
                                        // A season's value may be an array of episodes or an
                                        // object whose values are episodes; in the object case the
                                        // inner keys are dropped and only the values are kept.
                                        val episodes: List<SeriesEpisode> = when {
                                            epElement.isJsonArray -> gson.fromJson(epElement, listType)
                                            epElement.isJsonObject -> {
                                                epElement.asJsonObject.entrySet().map { gson.fromJson(it.value, SeriesEpisode::class.java) }
                                            }
                                            else -> emptyList()
                                        }
                                        // Anahtarı temizleyip numerik yapalım (Örn: "season_1" -> "1")
                                        val keyNumber = entry.key.filter { it.isDigit() }
                                        // Keys that reduce to the same digits overwrite each
                                        // other, and the later entry wins; a key with no digits is
                                        // kept as written.
                                        if (keyNumber.isNotEmpty()) {
                                            episodeMap[keyNumber] = episodes
                                        } else {
                                            episodeMap[entry.key] = episodes
                                        }
                                    }
                                }
                            }
                            // Seçili sezon numarasını hem "1" hem "01" olarak kontrol et
                            val sNum = selectedSeasonNumber.toString()
                            // Example: with season 3 selected, the lookup tries "3", then "03",
                            // then the first season in the map's insertion order, then an empty
                            // list. For season 12, padding leaves "12" unchanged, so both lookups
                            // use the same key. Any parsing exception makes the whole result
                            // empty.
                            episodeMap[sNum] ?: episodeMap[sNum.padStart(2, '0')] ?: episodeMap.values.firstOrNull() ?: emptyList()
                        } catch (e: Exception) { emptyList() }
                    }

                    // Each card gets the same click callback, bound to its own episode.
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        items(activeEpisodes) { episode ->
                            EpisodeCard(episode = episode) {
                                // The series cover goes along with the episode, as the icon of
                                // its progress entry; with no cover it is empty.
                                onEpisodeClick(episode, data.info?.cover ?: "")
                            }
                        }
                    }
                    // Extra space at the end so the last row can scroll well clear of the bottom
                    // edge.
                    Spacer(Modifier.height(100.dp))
                }
            }
        }
    }
}

@Composable
fun SeriesHeaderInfo(seriesId: Int, data: SeriesInfoResponse, textAlign: TextAlign = TextAlign.Start) {
    val context = LocalContext.current
    // The favorite flag is read from FavoriteManager once, when this composable first enters the
    // composition, and after that it changes only through the button below.
    var isFav by remember { mutableStateOf(FavoriteManager.isFavoriteSeries(seriesId)) }

    Column(horizontalAlignment = if (textAlign == TextAlign.Center) Alignment.CenterHorizontally else Alignment.Start) {
        // A missing name shows a fixed placeholder title, and a missing plot shows an empty text.
        Text(
            text = data.info?.name ?: "Dizi",
            color = TextWhite, 
            fontSize = if (textAlign == TextAlign.Center) 28.sp else 36.sp, 
            fontWeight = FontWeight.Black, 
            textAlign = textAlign
        )
        Spacer(Modifier.height(12.dp))
        
        Text(
            text = data.info?.plot ?: "", 
            color = TextWhite.copy(alpha = 0.7f), 
            fontSize = 14.sp, 
            textAlign = textAlign, 
            lineHeight = 20.sp,
            maxLines = 6
        )

        Spacer(Modifier.height(24.dp))

        Button(
            onClick = {
                isFav = FavoriteManager.toggleFavoriteSeries(context, seriesId)
            },
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (isFav) NeonPink.copy(alpha = 0.8f) else SurfaceVariant
            )
        ) {
            Icon(if (isFav) Icons.Default.Favorite else Icons.Default.Add, contentDescription = null, tint = Color.White)
            Spacer(Modifier.width(8.dp))
            Text(if (isFav) "FAVORİLERDE" else "LİSTEME EKLE", color = Color.White)
        }
    }
}

@Composable
fun EpisodeCard(episode: SeriesEpisode, onClick: () -> Unit) {
    var isFocused by remember { mutableStateOf(false) }
    // Any double quotes are stripped from the episode number's string form, and a missing number
    // shows as "?".
    val epNum = episode.episodeNum?.toString()?.replace("\"", "") ?: "?"

    // Animates between 1 and 1.05 when focus changes, so the card eases up in size rather than
    // jumping.
    val cardScale by animateFloatAsState(
        targetValue = if (isFocused) 1.05f else 1f,
        label = "EpisodeScale"
    )

    Box(
        modifier = Modifier
            .width(200.dp)
            .padding(if (isFocused) 2.dp else 0.dp)
            .onFocusChanged { isFocused = it.isFocused }
            .scale(cardScale)
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        if (isFocused) {
            // Drawn before the card and sized to this box, so it shows as a blurred purple glow
            // around the card's edges.
            Box(modifier = Modifier.matchParentSize().blur(10.dp).background(NeonPurple.copy(alpha = 0.4f), RoundedCornerShape(12.dp)))
        }

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            border = if (isFocused) BorderStroke(2.dp, NeonPurple) else null
        ) {
            Column {
                Box(modifier = Modifier.fillMaxWidth().height(110.dp), contentAlignment = Alignment.TopStart) {
                    val epInfo = try {
                        // Episode info is used only when it is a JSON object; any other shape, or
                        // an exception, leaves the thumbnail without an image.
                        if (episode.info?.isJsonObject == true) {
                            episode.info?.asJsonObject
                        } else null
                    } catch (e: Exception) { null }
                    // A JSON null image value is treated the same as a missing one, so the image
                    // loader gets null.
                    val epImage = epInfo?.get("movie_image")?.takeUnless { it.isJsonNull }?.asString

                    AsyncImage(
                        model = epImage,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                    
                    // Darkens the thumbnail by 40% so the episode label at the bottom-left stays
                    // readable over any image.
                    Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)), contentAlignment = Alignment.BottomStart) {
                        Text(text = "$epNum. Bölüm", modifier = Modifier.padding(8.dp), color = TextWhite, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
                
                Text(
                    text = episode.title?.toString()?.replace("\"", "") ?: "Bölüm $epNum",
                    modifier = Modifier.padding(8.dp),
                    color = if (isFocused) NeonPurple else TextWhite,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * True while the chip is focused or pressed, which is when it is drawn larger.
 */
fun isFocusedOrPressed(isFocused: Boolean, isPressed: Boolean) = isFocused || isPressed
