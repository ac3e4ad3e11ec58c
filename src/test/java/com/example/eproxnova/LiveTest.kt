/*
 * Tests the live tab: a channel playing with its guide, a channel started from favourites, and the
 * messages for no favourites, no guide and a failing stream. Playback is confirmed by the stub
 * having received the channel's .ts path.
 */
package com.example.eproxnova

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import org.junit.Test

class LiveTest : AppTest() {
    private fun streamed(id: Int) = stub!!.requests.any { it.startsWith("/live/demo/demo123/$id.ts") }

    @Test
    fun channelPlaysWithDecodedEpg() {
        login()
        clickText("Canlı Tv")
        clickText("Haber")
        clickText("Gündem 24")
        waitUntil { streamed(206) }
        waitFor("Ana Haber Bülteni")
        waitFor("Tartışma Masası")
    }

    @Test
    fun favouriteChannelOpensLiveFromFavorites() {
        login()
        clickText("Canlı Tv")
        clickText("Spor")
        waitFor("Stadyum HD")
        // The first "Favori" icon belongs to the first channel in the Spor list, which is expected
        // later under Favoriler as Stadyum HD.
        compose.onAllNodesWithContentDescription("Favori")[0].performClick()
        Espresso.pressBack()
        clickText("Favoriler")
        clickText("Stadyum HD")
        waitUntil { LiveState.lastSelectedStreamId == 204 && streamed(204) }
        waitFor("Süper Lig Özetleri")
    }

    @Test
    fun emptyFavouritesMissingEpgAndFailingStreamsSaySo() {
        // Seeding category 22 lets the Spor list come from this cache, so channel 999, which the
        // stub does not serve, can be listed and fail to play.
        LiveState.channelCache["22"] = listOf(LiveStream(205, "Futbol Max", null, "22"), LiveStream(999, "Kapanan Kanal", null, "22"))
        login()
        clickText("Favoriler")
        waitFor("Henüz favori kanal yok")
        Espresso.pressBack()
        clickText("Canlı Tv")
        clickText("Spor")
        clickText("Futbol Max")
        waitFor("Yayın akışı bilgisi yok")
        clickText("Kapanan Kanal")
        waitFor("Oynatma Hatası", true)
    }
}
