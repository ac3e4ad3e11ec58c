/*
 * Checks the home tab against the stub catalogue: its rows and their caching in HomeState,
 * resuming from continue-watching, and a search across movies, series and channels. Progress is
 * seeded into PlaybackManager before login. Server traffic is checked through the stub's recorded
 * request paths.
 */
package com.example.eproxnova

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test

class HomeTest : AppTest() {
    // Rows below the 470 dp screen are off-screen, so their click action is invoked directly.
    fun clickAction(text: String) {
        waitFor(text)
        compose.onAllNodesWithText(text)[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun homeShowsRowsAndOpensMovieDetailAndCategory() {
        login()
        waitFor("Ana Sayfa")
        waitFor("Bir dedektif", substring = true)
        listOf("Son Kıvılcım", "Anadolu Rüzgarı", "Gece Yarısı Soygunu", "Deniz Kızının Şarkısı", "Boğaziçi Sırları").forEach { waitFor(it) }
        val homeLoads = stub!!.requests.count { "get_vod_categories" in it }
        clickAction("Anadolu Rüzgarı")
        waitFor("HEMEN İZLE")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // HomeState still holds the rows, so coming back fetches nothing.
        waitFor("Son Kıvılcım")
        // Gives any stray reload about half a second of real time to reach the stub before the
        // count is compared.
        repeat(10) { compose.waitForIdle(); Thread.sleep(50) }
        assertEquals(homeLoads, stub!!.requests.count { "get_vod_categories" in it })
        clickAction("Yerli Filmler")
        waitFor("FİLMLER")
        // Opening a category from home hands its id to the film screen. "2" is the stub's id for
        // Yerli Filmler.
        assertEquals("2", VODState.lastSelectedMovieCategoryId)
    }

    @Test
    fun continueWatchingResumesPlayback() {
        // 110 is in no home row, so the only node with its name is the continue-watching card.
        PlaybackManager.progressMap[110] = WatchProgress(110, "Kırmızı Oda", null, 20_000, 60_000, "movie", "mp4")
        login()
        clickAction("Kırmızı Oda")
        // Resuming skips the detail screen and requests the file directly, with the extension
        // taken from the stored progress.
        waitUntil { stub!!.requests.any { it.startsWith("/movie/demo/demo123/110.mp4") } }
        waitFor("Kırmızı Oda")
        compose.onNodeWithText("Ara").assertDoesNotExist()
    }

    @Test
    fun searchFindsAllKindsAndOpensChannel() {
        login()
        waitFor("Ara")
        // One query matches movies, series and a live channel. Stadyum HD is the channel.
        compose.onNodeWithText("Ara").performTextInput("st")
        waitFor("Orman Dostları")
        waitFor("Uzay İstasyonu Zeta")
        clickText("Stadyum HD")
        assertEquals(204, LiveState.lastSelectedStreamId)
        assertEquals("22", LiveState.lastSelectedCategoryId)
        compose.onNodeWithText("Ara").assertDoesNotExist()
    }
}
