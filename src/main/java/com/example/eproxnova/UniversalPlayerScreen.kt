/*
 * Plays one stream full screen with ExoPlayer and lays remote-friendly controls over the video. A
 * URL is built from UserSession credentials and the stream's type, id and extension, then loaded
 * into one remembered player, starting at any position PlaybackManager has stored. A player
 * listener and a one-second polling loop feed Compose state (playing, loading, error, position,
 * duration) that the overlays read. Key and click handlers write back seeks, control toggles and
 * the time of the last interaction. Timed effects hide the controls after six idle seconds and the
 * seek badge after two, and progress is saved periodically and again on exit, before the player is
 * released.
 */
package com.example.eproxnova

import android.content.res.Configuration
import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.example.eproxnova.ui.theme.NeonBlue
import kotlinx.coroutines.delay
import java.util.Locale
import kotlin.math.max

/**
 * Shows one stream with overlays for loading, errors, seek feedback and controls, and calls onBack
 * after saving progress and releasing the player.
 */
@Composable
fun UniversalPlayerScreen(
    streamType: String,
    streamId: Int,
    extension: String,
    title: String,
    icon: String? = null,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val config = LocalConfiguration.current
    val isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE

    // The URL is rebuilt only when the stream's own keys change, not when UserSession values
    // change. A trailing slash on the base is dropped so the path has single separators, and
    // quotes are stripped from the extension, so an extension given as "mkv" in quotes becomes mkv
    // and the URL ends in /<streamId>.mkv.
    val streamUrl = remember(streamType, streamId, extension) {
        val b = UserSession.baseUrl.trim().removeSuffix("/")
        val u = UserSession.username.trim()
        val p = UserSession.password.trim()
        val ext = extension.replace("\"", "")
        "$b/$streamType/$u/$p/$streamId.$ext"
    }

    // Remembered with no keys, so exactly one player exists for as long as this composable stays
    // in the composition, and every effect and handler below shares it. The HTTP source follows
    // redirects that switch between http and https, and playWhenReady makes playback start as soon
    // as prepare finishes buffering.
    val exoPlayer = remember {
        val factory = DefaultHttpDataSource.Factory()
            .setUserAgent("EproxNova/1.0 (Linux;Android 11)")
            .setAllowCrossProtocolRedirects(true)
        val mediaSourceFactory = DefaultMediaSourceFactory(factory)
        ExoPlayer.Builder(context).setMediaSourceFactory(mediaSourceFactory).build().apply { playWhenReady = true }
    }

    var isPlaying by remember { mutableStateOf(true) }
    var showControls by remember { mutableStateOf(true) }
    var isLoading by remember { mutableStateOf(true) }
    var currentPos by remember { mutableLongStateOf(0L) }
    var duration by remember { mutableLongStateOf(0L) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var lastInteraction by remember { mutableLongStateOf(System.currentTimeMillis()) }
    var seekInfoMessage by remember { mutableStateOf("") }
    var showSeekOverlay by remember { mutableStateOf(false) }
    
    val playButtonFocusRequester = remember { FocusRequester() }
    // Set where the controls reappear; the request waits for the composition that shows the button.
    var focusPlayButton by remember { mutableStateOf(false) }
    val seekBarFocusRequester = remember { FocusRequester() }
    val interactionSource = remember { MutableInteractionSource() }

    // Reads duration and currentPos at call time through their state delegates, so the save uses
    // the latest polled values. Progress is saved only for a known duration after more than 5
    // seconds of watching. Any exception from saving, stopping or releasing is printed and
    // swallowed, so onBack is always reached.
    val performExit = remember(context, streamId, title, icon, streamType, extension, exoPlayer, onBack) {
        {
            try {
                if (duration > 0 && currentPos > 5000) PlaybackManager.saveProgress(context, streamId, title, icon, currentPos, duration, streamType, extension)
                exoPlayer.stop()
                exoPlayer.release()
            } catch (e: Exception) { e.printStackTrace() }
            onBack()
        }
    }

    // The system back gesture takes the same save, release and exit path as the on-screen back
    // button and the BACK key.
    BackHandler { performExit() }
    // Leaving without performExit, as on activity recreation, must not leave the player running.
    DisposableEffect(exoPlayer) { onDispose { exoPlayer.release() } }

    // Runs once per distinct URL: the error is cleared and the spinner shown, then the item is
    // set. A positive saved position is applied before prepare, so buffering starts at that point
    // rather than at zero.
    LaunchedEffect(streamUrl) {
        isLoading = true
        errorMessage = null
        exoPlayer.setMediaItem(MediaItem.fromUri(streamUrl))
        
        // Recuperar posición guardada
        val savedPos = PlaybackManager.getProgress(streamId)
        if (savedPos > 0) {
            exoPlayer.seekTo(savedPos)
        }

        exoPlayer.prepare()
        exoPlayer.play()
    }

    // Restarts whenever the polled position changes, and a paused player keeps the same position,
    // so no repeat saves happen while paused. The modulo test keeps only samples in the first
    // second of each five-second window: 10230 gives 230 and saves, while 12400 gives 2400 and is
    // skipped. With one-second polling this saves about every five seconds.
    LaunchedEffect(currentPos) {
        if (duration > 0 && currentPos > 5000) {
            if (currentPos % 5000 < 1000) {
                PlaybackManager.saveProgress(context, streamId, title, icon, currentPos, duration, streamType, extension)
            }
        }
    }

    // The listener maps player callbacks to state: the spinner shows only while buffering, and the
    // duration is read once the player reports READY. The loop that follows polls the position
    // every second until the effect is cancelled when the screen leaves the composition.
    LaunchedEffect(exoPlayer) {
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                isLoading = playbackState == Player.STATE_BUFFERING
                if (playbackState == Player.STATE_READY) duration = exoPlayer.duration
            }

            override fun onPlayerError(error: PlaybackException) {
                isLoading = false
                errorMessage = error.message ?: error.errorCodeName
            }

            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying = playing
            }
        })
        
        while (true) { 
            currentPos = exoPlayer.currentPosition
            delay(1000) 
        }
    }

    // Both keys restart this effect, so each interaction begins a fresh six-second wait. The
    // elapsed-time check hides the controls only if no newer interaction happened during the wait:
    // with the last interaction at 0, the check at 6000 ms passes and the controls hide.
    LaunchedEffect(showControls, lastInteraction) {
        if (showControls) {
            delay(6000)
            if (System.currentTimeMillis() - lastInteraction >= 6000) {
                showControls = false
            }
        }
    }

    // Each time the flag turns true the badge stays visible for two seconds and then resets the
    // flag, which lets the next seek show it again.
    LaunchedEffect(showSeekOverlay) {
        if (showSeekOverlay) {
            delay(2000)
            showSeekOverlay = false
        }
    }

    // Requests focus only after the composition in which the play button exists, and resets the
    // flag so a later true value restarts the effect.
    LaunchedEffect(focusPlayButton) {
        if (focusPlayButton) { playButtonFocusRequester.requestFocus(); focusPlayButton = false }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable(interactionSource = interactionSource, indication = null) { 
                // A tap toggles the controls and records the interaction, and when the controls
                // reappear focus is moved to the play button for remote navigation.
                lastInteraction = System.currentTimeMillis()
                showControls = !showControls 
                if (showControls) focusPlayButton = true
            }
            .onKeyEvent { event ->
                val isDown = event.nativeKeyEvent.action == KeyEvent.ACTION_DOWN
                // Only key-down events count as interactions; returning false for key-up lets
                // those events continue to other handlers.
                if (isDown) {
                    lastInteraction = System.currentTimeMillis()
                    when (event.nativeKeyEvent.keyCode) {
                        KeyEvent.KEYCODE_BACK -> { performExit(); true }
                        KeyEvent.KEYCODE_DPAD_LEFT -> {
                            // Backward seeks are clamped at zero, so at 9000 ms a 15-second jump
                            // goes to 0 rather than to -6000.
                            exoPlayer.seekTo(max(0, exoPlayer.currentPosition - 15000))
                            seekInfoMessage = "-15s"
                            showSeekOverlay = true
                            if (!showControls) showControls = true
                            true
                        }
                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            exoPlayer.seekForward(15000)
                            seekInfoMessage = "+15s"
                            showSeekOverlay = true
                            if (!showControls) showControls = true
                            true
                        }
                        else -> {
                            // While the controls are hidden, any other key only reveals them and
                            // focuses the play button, and the event is consumed. While they are
                            // shown, false is returned so normal focus navigation moves between
                            // the controls.
                            if (!showControls) { showControls = true; focusPlayButton = true; true } else false
                        }
                    }
                } else false
            }
            .focusable()
    ) {
        // The video is the Box's first child, so every later overlay is drawn on top of it.
        VideoPlayer("", Modifier.fillMaxSize(), false, exoPlayer)

        // Overlay de salto rápido
        AnimatedVisibility(
            visible = showSeekOverlay,
            modifier = Modifier.align(Alignment.Center),
            enter = fadeIn() + scaleIn(),
            exit = fadeOut() + scaleOut()
        ) {
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = Color.Black.copy(alpha = 0.7f),
                border = BorderStroke(2.dp, NeonBlue)
            ) {
                Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    // The icon follows the sign in the message, so both the 15-second and the
                    // 10-second jumps forward show the forward icon.
                    Icon(if (seekInfoMessage.contains("+")) Icons.Default.Forward10 else Icons.Default.Replay10, null, Modifier.size(48.dp), tint = NeonBlue)
                    Spacer(Modifier.height(8.dp))
                    Text(seekInfoMessage, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
                    Text(formatTime(exoPlayer.currentPosition), color = NeonBlue, fontSize = 16.sp)
                }
            }
        }

        // The spinner is suppressed once an error exists, because onPlayerError also clears
        // isLoading and the error panel takes over the screen.
        if (isLoading && errorMessage == null) {
            Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = NeonBlue) }
        }

        if (errorMessage != null) {
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.9f)), Alignment.Center) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.Error, null, Modifier.size(60.dp), tint = Color.Red)
                    Text(errorMessage!!, modifier = Modifier.padding(16.dp), color = Color.White)
                    Button(onClick = performExit, colors = ButtonDefaults.buttonColors(containerColor = NeonBlue)) { Text("Geri Dön", color = Color.Black) }
                }
            }
        }

        AnimatedVisibility(visible = showControls, enter = fadeIn(), exit = fadeOut()) {
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.7f), Color.Transparent, Color.Black.copy(alpha = 0.8f)))), Alignment.TopStart) {
                
                Row(Modifier.fillMaxWidth().padding(if (isLandscape) 32.dp else 16.dp), Arrangement.Start, Alignment.CenterVertically) {
                    IconButton(onClick = performExit) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, Modifier.size(if (isLandscape) 32.dp else 24.dp), tint = Color.White) }
                    Spacer(Modifier.width(if (isLandscape) 20.dp else 10.dp))
                    Text(title, color = Color.White, fontSize = if (isLandscape) 24.sp else 18.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }

                Box(Modifier.align(Alignment.Center)) {
                    ProPlayButton(
                        isPlaying = isPlaying, 
                        size = if (isLandscape) 90.dp else 70.dp, 
                        iconSize = if (isLandscape) 50.dp else 40.dp, 
                        focusRequester = playButtonFocusRequester
                    ) { 
                        if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play() 
                    }
                }

                Column(
                    Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                        .padding(horizontal = if (isLandscape) 60.dp else 20.dp, vertical = if (isLandscape) 40.dp else 20.dp)
                ) {
                    // The fill fraction is position over duration, so 30000 ms into a 120000 ms
                    // stream fills a quarter of the bar. It stays 0 until the duration is known.
                    val progress = if (duration > 0) currentPos.toFloat() / duration else 0f
                    var isSeekBarFocused by remember { mutableStateOf(false) }

                    // The bar takes focus so a remote can seek from it. Left and right presses are
                    // consumed here, so the outer Box handler does not seek a second time for the
                    // same key.
                    Surface(
                        modifier = Modifier.fillMaxWidth().height(if (isLandscape) 50.dp else 40.dp)
                            .focusRequester(seekBarFocusRequester)
                            .onFocusChanged { isSeekBarFocused = it.isFocused }
                            .onKeyEvent { keyEvent ->
                                if (keyEvent.nativeKeyEvent.action == KeyEvent.ACTION_DOWN) {
                                    when (keyEvent.nativeKeyEvent.keyCode) {
                                        KeyEvent.KEYCODE_DPAD_LEFT -> {
                                            exoPlayer.seekTo(max(0, exoPlayer.currentPosition - 15000))
                                            seekInfoMessage = "-15s"; showSeekOverlay = true
                                            true
                                        }
                                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                                            exoPlayer.seekForward(15000)
                                            seekInfoMessage = "+15s"; showSeekOverlay = true
                                            true
                                        }
                                        else -> false
                                    }
                                } else false
                            }
                            .focusable(),
                        shape = RoundedCornerShape(12.dp),
                        color = Color.Transparent,
                        border = if (isSeekBarFocused) BorderStroke(3.dp, NeonBlue) else null
                    ) {
                        Row(Modifier.padding(horizontal = 16.dp), Arrangement.Start, Alignment.CenterVertically) {
                            Text(formatTime(currentPos), color = Color.White, fontSize = if (isLandscape) 16.sp else 12.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.width(16.dp))
                            Box(Modifier.weight(1f).height(6.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.2f))) {
                                Box(Modifier.fillMaxWidth(progress).fillMaxHeight().background(if (isSeekBarFocused) NeonBlue else Color.White.copy(alpha = 0.5f)))
                            }
                            Spacer(Modifier.width(16.dp))
                            Text(formatTime(duration), color = Color.White, fontSize = if (isLandscape) 16.sp else 12.sp)
                        }
                    }

                    Spacer(Modifier.height(if (isLandscape) 24.dp else 12.dp))
                    Row(Modifier.fillMaxWidth(), Arrangement.Center, Alignment.CenterVertically) {
                        PlayerNavButton(Icons.Default.Replay10) { 
                            exoPlayer.seekTo(max(0, exoPlayer.currentPosition - 10000))
                            seekInfoMessage = "-10s"; showSeekOverlay = true
                        }
                        Spacer(Modifier.width(32.dp))
                        PlayerNavButton(Icons.Default.Forward10) { 
                            exoPlayer.seekForward(10000)
                            seekInfoMessage = "+10s"; showSeekOverlay = true
                        }
                    }
                }
            }
        }
    }
    
    // Gives focus to the play button half a second after the first composition, once the controls
    // overlay has had time to compose and attach it.
    LaunchedEffect(Unit) { 
        delay(500)
        playButtonFocusRequester.requestFocus() 
    }
}

/**
 * Draws a small rounded icon button whose colours invert while it holds focus, so a remote user
 * can see the selected control.
 */
@Composable
fun PlayerNavButton(icon: ImageVector, onClick: () -> Unit) {
    var isFocused by remember { mutableStateOf(false) }
    // isFocused holds this button's focus state and swaps the background and tint colours.
    Surface(onClick = onClick, modifier = Modifier.onFocusChanged { isFocused = it.isFocused }, shape = RoundedCornerShape(12.dp), color = if (isFocused) Color.White else Color.White.copy(alpha = 0.1f)) {
        Icon(icon, null, Modifier.padding(8.dp).size(24.dp), tint = if (isFocused) Color.Black else NeonBlue)
    }
}

/**
 * Draws a circular play or pause toggle whose icon follows isPlaying and whose colour turns white
 * while focused. The requester is attached so callers can move focus to it.
 */
@Composable
fun ProPlayButton(isPlaying: Boolean, size: Dp, iconSize: Dp, focusRequester: FocusRequester, onClick: () -> Unit) {
    var isFocused by remember { mutableStateOf(false) }
    Surface(onClick = onClick, modifier = Modifier.size(size).focusRequester(focusRequester).onFocusChanged { isFocused = it.isFocused }, shape = CircleShape, color = if (isFocused) Color.White else NeonBlue) {
        Box(contentAlignment = Alignment.Center) { Icon(if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow, null, Modifier.size(iconSize), tint = Color.Black) }
    }
}

/**
 * Formats milliseconds as hh:mm:ss with an unpadded hour when at least one hour is present,
 * otherwise as mm:ss. For example, 3725000 gives 1:02:05 and 65000 gives 01:05, while negative
 * values, such as an unknown duration, are shown as 00:00.
 */
fun formatTime(ms: Long): String {
    if (ms < 0) return "00:00"
    val s = ms / 1000
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
    else String.format(Locale.US, "%02d:%02d", m, sec)
}
