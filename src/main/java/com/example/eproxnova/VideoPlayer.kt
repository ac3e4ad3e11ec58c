/*
 * Shows a media stream in a Compose layout by hosting a Media3 PlayerView that plays either the
 * caller's ExoPlayer or one built and remembered here. Each new non-empty url resets the active
 * player and loads it, and the hosted view is pointed at the active player again on every
 * recomposition.
 */
package com.example.eproxnova

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.OptIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView

@OptIn(UnstableApi::class)
@Composable
fun VideoPlayer(
    url: String,
    modifier: Modifier = Modifier,
    isFocusable: Boolean = false,
    playerInstance: ExoPlayer? = null
) {
    val context = LocalContext.current
    
    // Remembered so that HTTP requests keep this user agent, and may follow redirects between http
    // and https, across recompositions.
    val dataSourceFactory = remember {
        DefaultHttpDataSource.Factory()
            .setUserAgent("EproxNova/1.0 (Linux;Android 11)")
            .setAllowCrossProtocolRedirects(true)
    }

    val internalPlayer = remember {
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .build().apply {
                playWhenReady = true
            }
    }
    
    // A player from the caller takes precedence; the internal one is still built but is then never
    // given media.
    val activePlayer = playerInstance ?: internalPlayer

    LaunchedEffect(url) {
        // An empty url leaves whatever the player already holds untouched.
        if (url.isNotEmpty()) {
            // Stopping and clearing first keeps the old stream from continuing while the new one
            // prepares.
            activePlayer.stop()
            activePlayer.clearMediaItems()
            activePlayer.setMediaItem(MediaItem.fromUri(url))
            activePlayer.prepare()
            activePlayer.play()
        }
    }

    // Only the player created here is owned by this composable and released with it
    DisposableEffect(Unit) {
        onDispose { internalPlayer.release() }
    }

    // The factory runs only once, so the update block is what swaps in a different active player
    // after recomposition.
    AndroidView(
        factory = { _ ->
            PlayerView(context).apply {
                player = activePlayer
                // No playback controls are shown, so control has to come from outside this view.
                useController = false
                this.isFocusable = isFocusable
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
        },
        modifier = modifier,
        update = { playerView ->
            playerView.player = activePlayer
        }
    )
}
