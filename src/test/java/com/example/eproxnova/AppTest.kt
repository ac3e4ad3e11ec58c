/*
 * Serves as the base of the app's Robolectric UI tests. Each test drives MainActivity through
 * helpers that find nodes by their Turkish texts and poll until the stub's replies show on screen.
 * The stub sits in the companion object, so one instance serves every test in the JVM until
 * stopStub drops it.
 */
package com.example.eproxnova

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.BindException
import java.nio.file.Paths

/**
 * Starts the stub server once, empties the app's shared objects (they outlive a test inside
 * Robolectric's sandbox) and launches MainActivity as the launcher would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * order = 0 runs this rule before the compose rule, so the stub and the cleared state are in
     * place before any activity starts.
     */
    @get:Rule(order = 0)
    val fresh = object : ExternalResource() {
        override fun before() {
            startStub()
            HomeState.clear()
            VODState.lastSelectedMovieCategoryId = null
            VODState.lastSelectedSeriesCategoryId = null
            UserSession.clearSession()
            LiveState.lastSelectedCategoryId = null
            LiveState.lastSelectedStreamId = null
            PlaybackManager.progressMap.clear()
            FavoriteManager.favoriteLiveIds.clear()
            FavoriteManager.favoriteSeriesIds.clear()
        }
    }

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    lateinit var scenario: ActivityScenario<MainActivity>

    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun close() {
        // A test that failed before launching leaves the lateinit unset, and this check avoids an
        // UninitializedPropertyAccessException.
        if (::scenario.isInitialized) scenario.close()
    }

    fun login(user: String = "demo", pass: String = "demo123") {
        launch()
        compose.onNodeWithText("Kullanıcı Adı").performTextInput(user)
        compose.onNodeWithText("Şifre").performTextInput(pass)
        compose.onNodeWithText("GİRİŞ YAP").performClick()
    }

    /** Waits in real time, so that replies from the stub's threads can arrive. */
    fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            compose.waitForIdle()
            if (condition()) return
            // The condition is tested before the deadline, so a condition that becomes true right
            // at the deadline still passes. Otherwise the test fails with this message.
            check(System.currentTimeMillis() < deadline) { "condition not met in 15 s" }
            Thread.sleep(50)
        }
    }

    fun waitFor(text: String, substring: Boolean = false) = waitUntil {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    fun clickText(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        // Takes the first match, since a list and a header can show the same text.
        compose.onAllNodesWithText(text, substring)[0].performClick()
    }

    /** For controls that may sit below the screen's fold: scrolled to first. */
    fun tap(text: String) {
        waitFor(text)
        // Unlike clickText, this needs exactly one node with the text, because onNodeWithText
        // fails when there are several.
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    /** Stops the stub server; the next test starts it again. */
    fun stopStub() {
        // Throws if no stub is running, for example after startStub met a BindException.
        stub!!.stop()
        stub = null
    }

    companion object {
        var stub: stubs.StubServer? = null

        fun startStub() {
            if (stub == null) {
                // If port 8080 is already bound, stub stays null and the next test tries again.
                // Tests that read stub!! then fail.
                stub = try {
                    stubs.StubServer.start(8080, Paths.get("stubs/catalog.json"))
                } catch (e: BindException) {
                    null
                }
            }
        }
    }
}
