/*
 * Drives the series flow through the UI: the Dizi tab's category listing, a category that fails to
 * load, switching seasons, playing an episode until its progress is saved, and a favourite kept
 * across an activity relaunch. Assertions check both what the screen shows and the stub's requests
 * list, which records the path and query of each request it served. The checked requests include
 * get_series_info for series 302 and the episode's stream path.
 */
package com.example.eproxnova

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

// A TV-sized screen, so the detail's buttons and episodes lie inside the window.
@Config(qualifiers = "w1280dp-h720dp")
class SeriesTest : AppTest() {
    /**
     * Waits for SEZONLAR, the heading taken here as the sign that the series detail has loaded.
     */
    private fun openSeries(name: String) {
        clickText("Dizi")
        clickText(name)
        waitFor("SEZONLAR")
    }

    @Test
    fun diziTabListsCategorySeriesAndOpensOne() {
        login()
        clickText("Dizi")
        waitFor("Boğaziçi Sırları")
        // Kuzey Işıkları is expected not to appear in the category shown first.
        compose.onNodeWithText("Kuzey Işıkları").assertDoesNotExist()
        clickText("Köy Doktoru")
        waitFor("SEZONLAR")
        assertTrue(stub!!.requests.any { "get_series_info" in it && "series_id=302" in it })
    }

    @Test
    fun failedCategoryLeavesNoSeriesOfTheLastOne() {
        login()
        clickText("Dizi")
        waitFor("Boğaziçi Sırları")
        // With the stub stopped, loading Yabancı Diziler fails, and the list must not keep the
        // series of the category shown before.
        stopStub()
        clickText("Yabancı Diziler")
        waitUntil { compose.onAllNodesWithText("Boğaziçi Sırları").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun seasonTwoShowsItsEpisodes() {
        login()
        openSeries("Boğaziçi Sırları")
        waitFor("Yalıdaki Misafir", true)
        clickText("Sezon 2")
        waitFor("Uzun Dönüş", true)
        // Son Vapur's image is null in the catalog: its card shows without one.
        waitFor("Son Vapur", true)
        // The second argument of onNodeWithText turns on substring matching, so a season-1 title
        // inside a longer label would also fail this check.
        compose.onNodeWithText("Yalıdaki Misafir", true).assertDoesNotExist()
    }

    @Test
    fun episodePlaysWithSeriesCover() {
        login()
        openSeries("Boğaziçi Sırları")
        clickText("Kayıp Kolye", true)
        // The stub's stream path is kind, user name, password, then id and extension, so this
        // waits for episode 5002 to be requested as mp4.
        waitUntil { "/series/demo/demo123/5002.mp4" in stub!!.requests }
        // 01:00 matches the 60-second WAV the stub serves for every stream.
        waitFor("01:00")
        // To the end and back 15 s: at 45 s the player saves its progress entry, with the icon.
        val player = compose.onNodeWithText("Kayıp Kolye", true).requestFocus()
        // Each round re-sends the keys and advances the compose clock by one second. It repeats
        // until entry 5002 exists, so a round sent before the player is ready only costs another
        // pass.
        waitUntil {
            player.performKeyInput { repeat(4) { pressKey(Key.DirectionRight) } }
            player.performKeyInput { pressKey(Key.DirectionLeft) }
            compose.mainClock.advanceTimeBy(1000)
            PlaybackManager.progressMap[5002] != null
        }
        // Expects the series cover from the catalog, not an episode image, as the saved icon.
        assertEquals("http://eu.streamhost.example:8080/images/s301.png", PlaybackManager.progressMap[5002]?.icon)
    }

    @Test
    fun favouriteSurvivesRestart() {
        login()
        openSeries("Boğaziçi Sırları")
        clickText("LİSTEME EKLE")
        waitFor("FAVORİLERDE")
        // The in-memory set is cleared before closing, so FAVORİLERDE after the relaunch can only
        // come from storage.
        FavoriteManager.favoriteSeriesIds.clear()
        scenario.close()
        launch()
        openSeries("Boğaziçi Sırları")
        waitFor("FAVORİLERDE")
    }
}
