/*
 * Checks the rules behind stored app state and one navigation rule. It covers which watch
 * positions PlaybackManager keeps, that history and live favourites come back from storage after a
 * reload and survive malformed stored data, how formatTime lays out hours, and that detail screens
 * that cannot load lead back to search. The save helper fixes the title, type and container, so
 * the cases differ only in id, position, duration and icon.
 */
package com.example.eproxnova

import android.content.Context
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest : AppTest() {
    /**
     * A getter, so each access asks ApplicationProvider again rather than keeping one context from
     * construction.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * The icon defaults to a non-empty value, so only the fallback case below passes one of its
     * own.
     */
    private fun save(id: Int, position: Long, duration: Long, icon: String? = "i") =
        PlaybackManager.saveProgress(context, id, "Film", icon, position, duration, "movie", "mp4")

    @Test
    fun progressSkipsShortViewsDropsFinishedOnesAndNeedsADuration() {
        // 5 s of 60 s is expected to be too short to keep. 30 s is kept. 58 s, two seconds from
        // the end, counts as finished and removes the entry that 30 s made.
        save(1, 5_000, 60_000)
        assertNull(PlaybackManager.progressMap[1])
        save(1, 30_000, 60_000)
        assertEquals(30_000L, PlaybackManager.getProgress(1))
        save(1, 58_000, 60_000)
        assertNull(PlaybackManager.progressMap[1])
        // A zero duration gives no entry, even at a position that would otherwise be kept.
        save(2, 30_000, 0)
        assertNull(PlaybackManager.progressMap[2])
        // An empty icon is expected to be replaced by currentPlayingIcon.
        PlaybackManager.currentPlayingIcon = "yedek"
        save(3, 30_000, 60_000, icon = "")
        assertEquals("yedek", PlaybackManager.progressMap[3]?.icon)
    }

    @Test
    fun storedHistoryAndFavouritesReturnAndBadStoredDataIsIgnored() {
        save(7, 30_000, 60_000)
        FavoriteManager.toggleFavoriteLive(context, 201)
        // Emptying the in-memory maps and calling init again mimics a restart, so the values can
        // only come back from storage.
        PlaybackManager.progressMap.clear()
        FavoriteManager.favoriteLiveIds.clear()
        PlaybackManager.init(context)
        FavoriteManager.init(context)
        assertEquals(30_000L, PlaybackManager.getProgress(7))
        assertTrue(FavoriteManager.isFavoriteLive(201))

        // Malformed JSON under both keys. The earlier values are still expected after init, so a
        // failed parse must leave the in-memory state as it was.
        context.getSharedPreferences("eproxnova_master_storage", Context.MODE_PRIVATE).edit()
            .putString("watch_history", "{bozuk").putString("fav_live", "[bozuk").commit()
        PlaybackManager.init(context)
        FavoriteManager.init(context)
        assertEquals(30_000L, PlaybackManager.getProgress(7))
        assertTrue(FavoriteManager.isFavoriteLive(201))
    }

    @Test
    fun timeShowsHoursOnlyWhenThereAreAny() {
        // 65 s is 1 min 5 s, with no hour field. 3 725 s is 1 h 2 min 5 s, and the hour is not
        // zero-padded. Negative input gives zero.
        assertEquals("01:05", formatTime(65_000))
        assertEquals("1:02:05", formatTime(3_725_000))
        assertEquals("00:00", formatTime(-1))
    }

    @Test
    fun detailsThatFailToLoadLeadBack() {
        // Ids 999 and 998 are known only to the search lists set here, so opening their details is
        // expected to fail.
        SearchManager.allLive = emptyList()
        SearchManager.allMovies = listOf(MovieStream(null, "Silinmiş Film", "movie", 999, null, null, null, null, null, "mp4", null, null))
        SearchManager.allSeries = listOf(SeriesStream(998, "Silinmiş Dizi", null, null))
        login()
        waitFor("Ara")
        compose.onNodeWithText("Ara").performTextInput("Silinmiş")
        clickText("Silinmiş Film")
        waitFor("Film bilgileri yüklenemedi")
        // The movie error screen offers Geri Dön and the series one Geri, and both must return to
        // the search screen.
        clickText("Geri Dön")
        waitFor("Ara")
        compose.onNodeWithText("Ara").performTextInput("Silinmiş")
        clickText("Silinmiş Dizi")
        waitFor("Dizi bilgileri yüklenemedi")
        clickText("Geri")
        waitFor("Ara")
    }
}
