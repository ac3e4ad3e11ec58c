/*
 * Checks the settings screen. The account card must show the server's user info. Clearing history
 * must empty progress both in memory and in the stored preferences. Refreshing must empty the
 * home, movie, live and search caches and confirm with a toast. openSettings logs in and waits for
 * Geçmişi Temizle as the sign that the screen has loaded.
 */
package com.example.eproxnova

import android.content.Context
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class SettingsTest : AppTest() {
    private fun openSettings() {
        login()
        clickText("Ayarlar")
        waitFor("Geçmişi Temizle")
    }

    @Test
    fun accountCardShowsTheServersUserInfo() {
        openSettings()
        // 0 / 2 pairs the active connection count, which the stub fixes at "0", with a maximum of
        // 2 taken from the account.
        compose.onNodeWithText("demo").assertExists()
        compose.onNodeWithText("ACTIVE").assertExists()
        compose.onNodeWithText("30.06.2027").assertExists()
        compose.onNodeWithText("0 / 2").assertExists()
    }

    @Test
    fun clearHistoryEmptiesSavedProgress() {
        openSettings()
        // Saved through the open activity after the screen is shown, so the clear below has an
        // entry to remove.
        scenario.onActivity {
            PlaybackManager.saveProgress(it, 101, "Gölgelerin Şehri", null, 20_000, 60_000, "movie", "mp4")
        }
        clickText("Geçmişi Temizle")
        assertEquals(0L, PlaybackManager.getProgress(101))
        scenario.onActivity {
            val stored = it.getSharedPreferences("eproxnova_master_storage", Context.MODE_PRIVATE)
            // A null result means the key itself was removed, not just set to an empty history.
            assertNull(stored.getString("watch_history", null))
        }
    }

    @Test
    fun refreshEmptiesTheCachesAndSaysSo() {
        openSettings()
        // Each cache is filled by hand so the refresh has something to empty.
        HomeState.heroItems = emptyList()
        VODState.movieCache["1"] = emptyList()
        LiveState.channelCache["21"] = emptyList()
        SearchManager.allMovies = emptyList()
        clickText("Verileri Yenile")
        assertEquals("İçerikler yenilendi", ShadowToast.getTextOfLatestToast())
        assertFalse(HomeState.hasData())
        assertTrue(VODState.movieCache.isEmpty() && LiveState.channelCache.isEmpty())
        assertNull(SearchManager.allMovies)
    }
}
