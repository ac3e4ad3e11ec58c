package com.example.eproxnova

import android.media.AudioTrack
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.assertWidthIsEqualTo
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.unit.dp
import androidx.test.espresso.Espresso.pressBack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import java.time.Duration

/** Robolectric's AudioTrack counts every written frame as played at once; this one plays them at the clock's pace. */
@Implements(AudioTrack::class)
class ClockedAudioTrack : ShadowAudioTrack() {
    @RealObject lateinit var track: AudioTrack
    private var frames = 0L
    private var last = 0L

    @Implementation
    override fun play() { super.play(); last = SystemClock.uptimeMillis() }

    @Implementation
    override fun flush() { super.flush(); frames = 0 }

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) frames = minOf(frames + (now - last) * track.sampleRate / 1000, super.getPlaybackHeadPosition().toLong())
        last = now
        return frames.toInt()
    }
}

@Config(shadows = [ClockedAudioTrack::class])
class PlayerTest : AppTest() {
    /** Lets 250 ms pass for the player (Robolectric's clock) and the screen (compose's clock). */
    fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        compose.mainClock.advanceTimeBy(250)
    }

    /** Each ExoPlayer owns one playback thread until it is released. */
    fun players() = Thread.getAllStackTraces().keys.count { it.name == "ExoPlayer:Playback" }

    @Test
    fun progressIsSavedOnLeavingAndResumed() {
        login(); clickText("Film"); clickText("Gölgelerin Şehri")
        val before = players()
        tap("HEMEN İZLE")
        waitFor("01:00")
        waitUntil { step(); PlaybackManager.getProgress(101) > 5000 }
        compose.onRoot().performKeyInput { pressKey(Key.DirectionRight) }
        waitFor("+15s")
        repeat(5) { step() }
        pressBack()
        waitFor("HEMEN İZLE")
        waitUntil { players() <= before }
        val saved = PlaybackManager.getProgress(101)
        assertTrue(saved > 20000)
        // A restart keeps only what was stored.
        PlaybackManager.progressMap.clear()
        scenario.recreate()
        tap("HEMEN İZLE")
        waitFor(formatTime(saved))
        // Recreated while playing: the player is dropped and released.
        scenario.recreate()
        waitUntil { players() <= before }
    }

    @Test
    fun tapOnHiddenControlsFocusesPlay() {
        login(); clickText("Film"); clickText("Gölgelerin Şehri"); tap("HEMEN İZLE")
        waitFor("01:00")
        // The controls hide after 6 s without input, on both the screen's clock and the wall clock.
        waitUntil { Thread.sleep(1000); repeat(4) { step() }; compose.onAllNodesWithText("01:00").fetchSemanticsNodes().isEmpty() }
        compose.onRoot().performTouchInput { click() }
        waitFor("01:00")
        // The play button.
        compose.onNode(isFocused()).assertWidthIsEqualTo(70.dp)
    }

    @Test
    fun unknownStreamShowsErrorAndItsButtonLeaves() {
        // A movie the provider no longer serves, still in the continue-watching row.
        PlaybackManager.progressMap[999] = WatchProgress(999, "Eski Film", null, 20_000, 60_000, "movie", "mp4")
        login()
        tap("Eski Film")
        clickText("Geri Dön")
        waitFor("İzlemeye Devam Et")
        assertTrue(AppTest.stub!!.requests.contains("/movie/demo/demo123/999.mp4"))
        assertEquals(20_000L, PlaybackManager.getProgress(999))
    }
}
