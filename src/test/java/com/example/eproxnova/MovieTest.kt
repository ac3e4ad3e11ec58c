/*
 * Drives the film tab against the stub. The tests cover category filtering, the detail screen,
 * clearing the list when a category load fails, the PIN gate on adult categories, playback and the
 * trailer intent. openFilm and openDetail chain a fresh login with text clicks, so every test
 * starts from the home screen.
 */
package com.example.eproxnova

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import androidx.test.espresso.Espresso.pressBack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MovieTest : AppTest() {
    fun openFilm() { login(); clickText("Film") }

    fun openDetail(name: String) { openFilm(); clickText(name) }

    @Test
    fun filmTabListsCategoryAndOpensDetail() {
        openFilm()
        clickText("Yerli Filmler")
        waitFor("Anadolu Rüzgarı")
        // A movie from the first category must be gone, showing that the list was replaced rather
        // than appended to.
        compose.onNodeWithText("Gölgelerin Şehri").assertDoesNotExist()
        clickText("Anadolu Rüzgarı")
        waitFor("Bozkırda at yetiştiren", true)
        compose.onNodeWithText("2025").assertExists()
        compose.onNodeWithText("Hasan Çelik").assertExists()
    }

    @Test
    fun failedCategoryLeavesNoMoviesOfTheLastOne() {
        openFilm()
        waitFor("Gölgelerin Şehri")
        // With the stub stopped, the next category request fails, and the old list must still
        // disappear.
        stopStub()
        clickText("Yerli Filmler")
        waitUntil { compose.onAllNodesWithText("Gölgelerin Şehri").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun adultCategoryAsksForPin() {
        openFilm()
        clickText("Yetişkin +18 XXX")
        compose.onNodeWithText("PIN").performTextInput("1234")
        clickText("Onayla")
        waitFor("Hatalı PIN")
        compose.onNodeWithText("Kırmızı Oda").assertDoesNotExist()
        // The wrong entry cleared the field, so this text is not appended to "1234".
        compose.onNodeWithText("PIN").performTextInput("0000")
        clickText("Onayla")
        waitFor("Kırmızı Oda")
    }

    @Test
    fun playOpensPlayerForMovie() {
        openDetail("Sessiz Fırtına")
        tap("HEMEN İZLE")
        // The request path carries the credentials, the stream id and the movie's container
        // extension.
        waitUntil { AppTest.stub!!.requests.contains("/movie/demo/demo123/103.mkv") }
        compose.onNodeWithText("Sessiz Fırtına").assertExists()
    }

    @Test
    fun trailerStartsViewIntent() {
        openDetail("Gölgelerin Şehri")
        tap("FRAGMAN")
        val app = shadowOf(getApplicationContext<Application>())
        // nextStartedActivity removes the recorded intent, so the later assertNull sees only what
        // the second tap starts.
        val intent = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.youtube.com/watch?v=Xk3nT9pQ2aB", intent.dataString)
        // 105 has no trailer, so nothing starts.
        pressBack(); clickText("Yerli Filmler"); clickText("Kasabanın Sırrı"); tap("FRAGMAN")
        assertNull(app.nextStartedActivity)
    }
}
