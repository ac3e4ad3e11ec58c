/*
 * Covers the login screen. It appears when there is no saved session, and a good login replaces it
 * with the main screen, which still opens after a relaunch. A wrong password keeps the form and
 * shows a toast.
 */
package com.example.eproxnova

import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class LoginTest : AppTest() {
    @Test
    fun noSessionShowsLogin() {
        launch()
        compose.onNodeWithText("GİRİŞ YAP").assertExists()
    }

    @Test
    fun goodLoginOpensMainAndSurvivesRestart() {
        login()
        waitFor("Ana Sayfa")
        assertEquals("demo", UserSession.username)
        // UserSession outlives the closed activity, so the relaunch must skip the login form.
        scenario.close()
        launch()
        waitFor("Ana Sayfa")
        compose.onNodeWithText("GİRİŞ YAP").assertDoesNotExist()
    }

    @Test
    fun wrongPasswordShowsToastAndStays() {
        login(pass = "yanlis")
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Giriş Başarısız!", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("GİRİŞ YAP").assertExists()
    }
}
