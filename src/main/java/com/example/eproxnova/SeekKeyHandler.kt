/*
 * Handles D-pad key presses for a player. On key down, left seeks back 30 seconds, stopping at
 * zero, and right seeks forward 30 seconds through seekForward, which stops at the known duration.
 * Each handled press sets the overlay text, raises the overlay flag in shared Compose state and
 * returns true to consume the event. Other keys and key-up events return false.
 */
package com.example.eproxnova

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer

/**
 * Player'daki +/- 30s atlama (seek) işlemlerini yöneten sınıf.
 */
class SeekKeyHandler(
    private val exoPlayer: ExoPlayer,
    private val seekInfoMessage: MutableState<String>,
    private val showSeekOverlay: MutableState<Boolean>
) : (KeyEvent) -> Boolean {

    override fun invoke(keyEvent: KeyEvent): Boolean {
        val nativeKeyEvent = keyEvent.nativeKeyEvent
        if (nativeKeyEvent.action == android.view.KeyEvent.ACTION_DOWN) {
            when (nativeKeyEvent.keyCode) {
                android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // Example: at 12,000 ms the raw target is -18,000, so maxOf seeks to 0.
                    exoPlayer.seekTo(maxOf(0L, exoPlayer.currentPosition - 30000))
                    seekInfoMessage.value = "-30s"
                    showSeekOverlay.value = true
                    return true
                }
                android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    exoPlayer.seekForward(30000)
                    seekInfoMessage.value = "+30s"
                    showSeekOverlay.value = true
                    return true
                }
            }
        }
        return false
    }
}

/**
 * Seeks ms ahead, stopping at the end when the duration is known; a live stream's unset duration
 * sets no end.
 */
fun ExoPlayer.seekForward(ms: Long) =
    seekTo(if (duration == C.TIME_UNSET) currentPosition + ms else minOf(duration, currentPosition + ms))
