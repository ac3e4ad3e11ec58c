/*
 * Shows one movie's detail page by fetching it once through
 * RetrofitClient.xstreamService.getMovieInfo into composable state. It shows a spinner until the
 * call ends, then either a failure message with a back button or the details. The detail view
 * picks a side-by-side layout in landscape and a stacked one in portrait from the current
 * configuration. Both layouts reuse MovieHeaderInfo for title, year, duration, rating and plot,
 * and MovieActionButtons for play and trailer. Play hands the stream and a poster URL to the
 * caller through onPlayClick, while the trailer opens a YouTube URL by intent. ActorItem and
 * MovieActionButton each track their own focus to restyle under D-pad or keyboard navigation.
 */
package com.example.eproxnova

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SmartDisplay
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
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
import com.example.eproxnova.ui.theme.NeonBlue
import com.example.eproxnova.ui.theme.SurfaceVariant
import com.example.eproxnova.ui.theme.TextGray
import com.example.eproxnova.ui.theme.TextWhite

/**
 * The credentials and movieId go straight to getMovieInfo. The back and play callbacks default to
 * no-ops, so a caller that omits them gets buttons that do nothing.
 */
@Composable
fun MovieDetailScreen(
    username: String,
    password: String,
    movieId: Int,
    onBackClick: () -> Unit = {},
    onPlayClick: (MovieStream, String) -> Unit = { _, _ -> }
) {
    // movieInfo is null both before the fetch returns and after it fails. isLoading is what tells
    // those two apart, so the null branch below means failure only once loading is false.
    var movieInfo by remember { mutableStateOf<MovieInfoResponse?>(null) }
    var isLoading by remember { mutableStateOf(true) }

    // Keyed on movieId, so the fetch runs on first composition and again whenever a different id
    // arrives, cancelling any run still in progress. An exception is printed and swallowed,
    // leaving movieInfo unchanged. isLoading is cleared after the try on success and failure
    // alike, so the spinner gives way either to the details or to the failure message.
    LaunchedEffect(movieId) {
        try {
            movieInfo = RetrofitClient.xstreamService.getMovieInfo(username, password, movieId = movieId)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        isLoading = false
    }

    val configuration = LocalConfiguration.current
    // Read on every recomposition, so rotating the device switches between the two layouts below
    // without fetching again.
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    Box(
        modifier = Modifier.fillMaxSize().background(DarkBackground),
        contentAlignment = Alignment.TopStart
    ) {
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = NeonBlue)
        } else if (movieInfo == null) {
            Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Film bilgileri yüklenemedi", color = TextWhite)
                Spacer(modifier = Modifier.height(16.dp))
                Button(onClick = onBackClick, colors = ButtonDefaults.buttonColors(containerColor = NeonBlue)) {
                    Text("Geri Dön", color = Color.Black)
                }
            }
        } else {
            // The let only unwraps the delegated state for smart casting, since the else branch
            // has already ruled out null.
            movieInfo?.let { data ->
                val info = data.info

                // Blurred backdrop
                val backdrop = info?.backdropPath?.let { 
                    // backdropPath is a raw JSON element. A non-empty array gives its first entry,
                    // a primitive gives its string, and anything else (an empty array, an object,
                    // JSON null) gives null. Example: ["a.jpg","b.jpg"] yields "a.jpg".
                    if (it.isJsonArray && it.asJsonArray.size() > 0) it.asJsonArray[0].asString
                    else if (it.isJsonPrimitive) it.asString
                    else null
                }
                
                // The background falls back from backdrop to poster to stream icon. The 20dp blur
                // and 0.3 alpha, under the gradient that follows, keep it as a dim backdrop behind
                // the text.
                AsyncImage(
                    model = backdrop ?: info?.movieImage ?: data.movieData?.streamIcon,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize().blur(20.dp),
                    contentScale = ContentScale.Crop,
                    alpha = 0.3f
                )

                // Dark Gradient Overlay
                Box(modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, DarkBackground))))

                // Main Scrollable Content
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(if (isLandscape) 48.dp else 16.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // This back button sits inside the scrolling column, so it scrolls away with
                    // the content.
                    IconButton(onClick = onBackClick, modifier = Modifier.padding(bottom = 16.dp)) {
                        Text("←", color = TextWhite, fontSize = 24.sp)
                    }

                    if (isLandscape) {
                        // Landscape: Side-by-Side Layout
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            // Poster
                            Card(
                                modifier = Modifier.size(260.dp, 380.dp),
                                shape = RoundedCornerShape(16.dp),
                                elevation = CardDefaults.cardElevation(8.dp)
                            ) {
                                // Uses the same fallback as the backdrop above, without the
                                // backdrop itself: poster first, then stream icon.
                                AsyncImage(
                                    model = info?.movieImage ?: data.movieData?.streamIcon,
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop
                                )
                            }

                            Spacer(modifier = Modifier.width(48.dp))

                            // Info & Buttons
                            Column(
                                modifier = Modifier.weight(1f),
                                horizontalAlignment = Alignment.Start
                            ) {
                                // Landscape leaves MovieHeaderInfo at its default start alignment,
                                // which also selects the larger 42sp title.
                                MovieHeaderInfo(data, info)
                                Spacer(modifier = Modifier.height(32.dp))
                                MovieActionButtons(data, info, onPlayClick)
                            }
                        }
                    } else {
                        // Portrait: Column Layout
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Poster
                            Card(
                                modifier = Modifier.width(200.dp).height(300.dp),
                                shape = RoundedCornerShape(16.dp)
                            ) {
                                AsyncImage(
                                    model = info?.movieImage ?: data.movieData?.streamIcon,
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop
                                )
                            }
                            Spacer(modifier = Modifier.height(24.dp))
                            // Passing TextAlign.Center does more than align text: MovieHeaderInfo
                            // also uses it to center its column and meta row and to shrink the
                            // title to 28sp.
                            MovieHeaderInfo(data, info, TextAlign.Center)
                            Spacer(modifier = Modifier.height(24.dp))
                            MovieActionButtons(data, info, onPlayClick)
                        }
                    }

                    Spacer(modifier = Modifier.height(48.dp))
                    
                    // Cast Section
                    if (!info?.cast.isNullOrEmpty()) {
                        Text("OYUNCU KADROSU", color = TextWhite, fontSize = 18.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
                        Spacer(modifier = Modifier.height(20.dp))
                        // Example: "A, B,,C " splits into ["A"," B","","C "], trimming turns that
                        // into ["A","B","","C"], and the filter drops the blank, giving
                        // ["A","B","C"].
                        val castList = info?.cast?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                            items(castList) { actor ->
                                ActorItem(actor)
                            }
                        }
                    }

                    // Lengthens the scroll range by 100dp past the cast row.
                    Spacer(modifier = Modifier.height(100.dp)) // Bottom padding
                }
            }
        }
    }
}

/**
 * The title prefers movieData's name over info's, falling back to an empty string. The plot
 * prefers a non-empty info.plot, then description (even if empty), then a fixed placeholder. Only
 * TextAlign.Center centers the column and meta row and picks the 28sp title; any other value gives
 * start alignment and 42sp.
 */
@Composable
fun MovieHeaderInfo(data: MovieInfoResponse, info: MovieInfo?, textAlign: TextAlign = TextAlign.Start) {
    val movieName = data.movieData?.name ?: info?.name ?: ""
    val plotText = info?.plot?.takeIf { it.isNotEmpty() } ?: info?.description ?: "Film özeti bulunmuyor."
    val isCentered = textAlign == TextAlign.Center

    Column(horizontalAlignment = if (isCentered) Alignment.CenterHorizontally else Alignment.Start) {
        Text(
            text = movieName,
            color = TextWhite,
            fontSize = if (isCentered) 28.sp else 42.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = textAlign
        )
        
        Row(
            modifier = Modifier.padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = if (isCentered) Arrangement.Center else Arrangement.Start
        ) {
            // take(4) reads the leading characters as the year: "2019-05-01" gives "2019", and a
            // shorter string is kept whole. A missing or empty date hides the year chip and its
            // spacer.
            val year = info?.releaseDate?.take(4) ?: ""
            if (year.isNotEmpty()) {
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = Color.White.copy(alpha = 0.1f)
                ) {
                    Text(year, modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp), color = TextWhite, fontSize = 12.sp)
                }
                Spacer(modifier = Modifier.width(12.dp))
            }
            // Duration is always placed, showing empty text when it is missing.
            Text(info?.duration ?: "", color = TextGray, fontSize = 14.sp)
            // rating is a JSON element and only a primitive is shown, so an array, object or JSON
            // null hides the star and value. A numeric primitive also comes through asString, so
            // 7.5 gives "7.5". The replace strips any double quotes that remain in the text.
            val rating = info?.rating?.takeIf { it.isJsonPrimitive }?.asString
            if (rating != null) {
                Spacer(modifier = Modifier.width(16.dp))
                Icon(Icons.Default.Star, null, modifier = Modifier.size(16.dp), tint = NeonBlue)
                Spacer(modifier = Modifier.width(4.dp))
                Text(rating.replace("\"", ""), color = TextWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }

        // The plot is capped at six lines, with no overflow style set.
        Text(
            text = plotText,
            color = TextWhite.copy(alpha = 0.7f),
            fontSize = 16.sp,
            lineHeight = 24.sp,
            textAlign = textAlign,
            maxLines = 6
        )
    }
}

/**
 * Both buttons take equal width through weight(1f). Play does nothing when movieData is null.
 * Otherwise it passes the stream with a poster URL taken from info.movieImage, then the stream's
 * streamIcon, then an empty string, so the callback always gets a non-null String.
 */
@Composable
fun MovieActionButtons(data: MovieInfoResponse, info: MovieInfo?, onPlayClick: (MovieStream, String) -> Unit) {
    val context = LocalContext.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        MovieActionButton(
            text = "HEMEN İZLE",
            icon = Icons.Default.PlayArrow,
            isPrimary = true,
            modifier = Modifier.weight(1f),
            onClick = { data.movieData?.let { onPlayClick(it, info?.movieImage ?: it.streamIcon ?: "") } }
        )
        MovieActionButton(
            text = "FRAGMAN",
            icon = Icons.Default.SmartDisplay,
            isPrimary = false,
            modifier = Modifier.weight(1f),
            // The trailer is the info's YouTube id; with none, nothing opens.
            onClick = {
                info?.youtubeTrailer?.takeIf { it.isNotBlank() }?.let {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=$it")))
                }
            }
        )
    }
}

/**
 * Each actor card keeps its own focus flag. onFocusChanged sits before focusable() in the chain,
 * so it sees that node's focus. A focused card gets a 2dp NeonBlue ring and a bold NeonBlue name.
 * The avatar shows only the first character uppercased, so "john doe" gives "J", and the full name
 * below wraps to two lines before ellipsizing.
 */
@Composable
fun ActorItem(name: String) {
    var isFocused by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .width(100.dp)
            .onFocusChanged { isFocused = it.isFocused }
            .focusable(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(80.dp)
                .clip(CircleShape)
                .background(SurfaceVariant)
                .border(
                    width = if (isFocused) 2.dp else 1.dp,
                    color = if (isFocused) NeonBlue else Color.White.copy(alpha = 0.1f),
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
             Text(
                 text = name.take(1).uppercase(), 
                 color = TextWhite, 
                 fontSize = 24.sp, 
                 fontWeight = FontWeight.Bold
             )
        }
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = name,
            color = if (isFocused) NeonBlue else TextWhite,
            fontSize = 12.sp,
            fontWeight = if (isFocused) FontWeight.Bold else FontWeight.Medium,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
    }
}

/**
 * Focus takes priority in colouring. A focused button turns white with black content whatever
 * isPrimary says. Unfocused, a primary button is NeonBlue with black content and a secondary one
 * is SurfaceVariant with white content. The focus flag comes from onFocusChanged on the caller's
 * modifier; the clickable Surface is what can take focus.
 */
@Composable
fun MovieActionButton(
    text: String,
    icon: ImageVector,
    isPrimary: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    var isFocused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    
    Surface(
        onClick = onClick,
        modifier = modifier.onFocusChanged { isFocused = it.isFocused },
        color = if (isFocused) Color.White else if (isPrimary) NeonBlue else SurfaceVariant,
        shape = shape
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (isFocused || isPrimary) Color.Black else TextWhite
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = text,
                color = if (isFocused || isPrimary) Color.Black else TextWhite,
                fontSize = 14.sp,
                fontWeight = FontWeight.ExtraBold
            )
        }
    }
}
