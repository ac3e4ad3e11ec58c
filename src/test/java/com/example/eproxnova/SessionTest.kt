/*
 * Covers leaving a session. Logging out from settings must clear the user name, the movie cache
 * and the search lists, and a new login must then set the user again. Back on the home screen asks
 * before exiting: Hayır keeps the activity resumed and the dialog gone, while Evet finishes it.
 */
package com.example.eproxnova

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.espresso.Espresso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionTest : AppTest() {
    @Test
    fun logoutEmptiesSessionAndCachesAndANewLoginWorks() {
        login()
        clickText("Ayarlar")
        // Filled only after settings opens, so the logout below has cache contents to clear.
        VODState.movieCache["1"] = emptyList()
        SearchManager.allLive = emptyList()
        waitFor("Geçmişi Temizle")
        // Oturumu Kapat may lie below the visible part of the settings list, so the scrollable
        // node is scrolled to it first.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Oturumu Kapat"))
        clickText("Oturumu Kapat")
        waitFor("GİRİŞ YAP")
        assertEquals("", UserSession.username)
        assertTrue(VODState.movieCache.isEmpty())
        assertNull(SearchManager.allLive)

        compose.onNodeWithText("Kullanıcı Adı").performTextInput("test")
        compose.onNodeWithText("Şifre").performTextInput("test456")
        compose.onNodeWithText("GİRİŞ YAP").performClick()
        waitUntil { UserSession.username == "test" }
    }

    @Test
    fun backOnHomeAsksBeforeExiting() {
        login()
        waitFor("Ana Sayfa")
        // Captured before exiting, so isFinishing can still be read once Evet closes the activity.
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        Espresso.pressBack()
        clickText("Hayır")
        compose.onNodeWithText("Uygulamadan çıkmak istiyor musunuz?").assertDoesNotExist()
        assertEquals(Lifecycle.State.RESUMED, scenario.state)

        Espresso.pressBack()
        clickText("Evet")
        waitUntil { activity.isFinishing }
    }
}
