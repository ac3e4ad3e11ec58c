/*
 * Runs the whole app in one activity. It restores a saved login, then picks every screen from a
 * few Compose state values. The login screen passes credentials to IptvService inside the
 * lifecycle scope, shows a spinner until the result arrives, and saves the session on success.
 * Once logged in, the screen shown follows a fixed priority: playing movie, playing episode, movie
 * detail, series detail, then the selected menu tab. The back button unwinds that same priority
 * one layer at a time and ends with an exit dialog, while some callbacks write to the shared
 * LiveState, VODState and HomeState objects.
 */
package com.example.eproxnova

import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import com.example.eproxnova.ui.theme.EproxNovaTheme
import com.example.eproxnova.ui.theme.DarkBackground
import com.example.eproxnova.ui.theme.GoldPrimary
import kotlinx.coroutines.launch

/**
 * One IptvService lives as long as the activity. Only the login callback calls it; the content
 * screens get the stored username and password instead.
 */
class MainActivity : ComponentActivity() {

    // Servisimizi başlatıyoruz
    private val iptvService = IptvService()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The keep-screen-on flag is set on the window once, so it holds on every screen, not only
        // the players.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Both managers are initialised before setContent, so they are ready before any screen
        // composes.
        PlaybackManager.init(this)
        FavoriteManager.init(this)

        // KAYITLI OTURUM VAR MI?
        val isUserLoggedIn = UserSession.loadSession(this)

        setContent {
            EproxNovaTheme {

                // Başlangıç Ekranı
                var currentScreen by rememberSaveable { mutableStateOf(if (isUserLoggedIn) "main" else "login") }

                // Giriş işlemi sırasında dönen çark durumu
                var isLoading by remember { mutableStateOf(false) }

                // Navigasyon Durumları
                var selectedMenuTab by rememberSaveable { mutableStateOf("Ana Sayfa") }
                // The tab and the detail selections use rememberSaveable and survive activity
                // recreation. The playing items below use plain remember. After a rotation the
                // player is gone, and the user lands back on whichever detail screen or tab was
                // open.
                var selectedMovieId by rememberSaveable { mutableStateOf<Int?>(null) }
                var playingMovie by remember { mutableStateOf<MovieStream?>(null) }
                var selectedSeriesId by rememberSaveable { mutableStateOf<Int?>(null) }
                var playingEpisode by remember { mutableStateOf<SeriesEpisode?>(null) }
                var playingEpisodeIcon by remember { mutableStateOf<String?>(null) }
                // Plain remember, so an open exit dialog is dismissed whenever the activity is
                // recreated.
                var showExitDialog by remember { mutableStateOf(false) }

                // The handler is only registered on the main screen. On the login screen, back
                // keeps the default system behaviour.
                if (currentScreen == "main") {
                    BackHandler(enabled = true) {
                        // The first matching branch wins, and each press clears one layer.
                        // Example: a series tab with an open series detail and a playing episode.
                        // The first press closes the player, the second closes the detail, the
                        // third returns to "Ana Sayfa", and the fourth shows the exit dialog.
                        when {
                            // 1. Katman: Video Oynatıcılar (Öncelik Burada)
                            playingMovie != null -> playingMovie = null
                            // The episode and its cover icon are cleared together, so a stale icon
                            // cannot carry over to the next episode.
                            playingEpisode != null -> {
                                playingEpisode = null
                                playingEpisodeIcon = null
                            }

                            // 2. Katman: Detay Ekranları
                            selectedMovieId != null -> selectedMovieId = null
                            selectedSeriesId != null -> selectedSeriesId = null

                            // 3. Katman: Sekmeler
                            selectedMenuTab != "Ana Sayfa" -> selectedMenuTab = "Ana Sayfa"

                            // 4. Katman: Ana Ekran, çıkış dialoğunu aç
                            else -> showExitDialog = true
                        }
                    }
                }

                Surface(modifier = Modifier.fillMaxSize(), color = DarkBackground) {
                    // Çarkı en üst katmana koymak için Box kullanıyoruz
                    Box(modifier = Modifier) {

                        if (currentScreen == "login") {
                            // The callback sets the spinner flag at once, then does the network
                            // login in lifecycleScope. The coroutine is cancelled if the activity
                            // is destroyed.
                            LoginScreen { username, password ->
                                isLoading = true
                                lifecycleScope.launch {
                                    val loginSuccess = iptvService.login(username, password)
                                    // The flag is cleared before branching, so the spinner
                                    // disappears on both success and failure.
                                    isLoading = false
                                    if (loginSuccess) {
                                        // The session is saved before the screen switch. The main
                                        // branch reads its credentials from UserSession, not from
                                        // these local values.
                                        UserSession.saveSession(this@MainActivity, username, password)
                                        currentScreen = "main"
                                    } else {
                                        // On failure the user stays on the login screen and can
                                        // retry. No state other than the spinner flag changes.
                                        Toast.makeText(this@MainActivity, "Giriş Başarısız!", Toast.LENGTH_LONG).show()
                                    }
                                }
                            }
                        } else if (currentScreen == "main") {

                            // Sessiondaki bilgilerle giriş kontrolü
                            val (username, password) = UserSession.username to UserSession.password

                            // With an empty session username, none of the content branches draws.
                            // Only the exit dialog and the spinner can still appear.
                            if (username.isNotEmpty()) {
                                when {
                                    // 1. Durum: Bir Film/VOD Oynatılıyor
                                    playingMovie != null -> {
                                        // Missing stream fields fall back to fixed defaults. A
                                        // null streamType becomes "movie", a null extension
                                        // becomes "mp4", and a null name becomes "Film". The icon
                                        // stays nullable.
                                        UniversalPlayerScreen(
                                            streamType = playingMovie!!.streamType ?: "movie",
                                            streamId = playingMovie!!.streamId,
                                            extension = playingMovie!!.containerExtension ?: "mp4",
                                            title = playingMovie!!.name ?: "Film",
                                            icon = playingMovie!!.streamIcon,
                                            onBack = { playingMovie = null }
                                        )
                                    }
                                    // 2. Durum: Bir Dizi Bölümü Oynatılıyor
                                    playingEpisode != null -> {
                                        // The state is copied into a local value once, so every
                                        // argument below reads the same episode.
                                        val episode = playingEpisode!!
                                        // Episode fields are JSON-style values read through
                                        // asString. The id is parsed to an Int: "1234" gives 1234,
                                        // while a null or non-numeric id such as "12a" gives 0.
                                        UniversalPlayerScreen(
                                            streamType = "series",
                                            streamId = (episode.id?.asString ?: "").toIntOrNull() ?: 0,
                                            extension = episode.containerExtension?.asString ?: "mp4",
                                            title = episode.title?.asString ?: "Bölüm",
                                            icon = playingEpisodeIcon,
                                            onBack = {
                                                playingEpisode = null
                                                playingEpisodeIcon = null
                                            }
                                        )
                                    }
                                    // 3. Durum: Film Detay Ekranı
                                    selectedMovieId != null -> {
                                        // Choosing play here copies the stream with the icon the
                                        // detail screen supplies. The player then gets that icon
                                        // through playingMovie.streamIcon.
                                        MovieDetailScreen(
                                            username = username,
                                            password = password,
                                            movieId = selectedMovieId!!,
                                            onBackClick = { selectedMovieId = null },
                                            onPlayClick = { stream, icon ->
                                                // İkon bilgisini stream nesnesine işliyoruz
                                                playingMovie = stream.copy(streamIcon = icon)
                                            }
                                        )
                                    }
                                    // 4. Durum: Dizi Detay Ekranı
                                    selectedSeriesId != null -> {
                                        // The episode is stored as received. Its cover goes into
                                        // the separate playingEpisodeIcon state, which the player
                                        // reads as its icon.
                                        SeriesDetailScreen(
                                            username = username,
                                            password = password,
                                            seriesId = selectedSeriesId!!,
                                            onBackClick = { selectedSeriesId = null },
                                            onEpisodeClick = { episode, cover ->
                                                playingEpisode = episode
                                                playingEpisodeIcon = cover
                                            }
                                        )
                                    }
                                    // 5. Durum: Ana Sekme İçerikleri (Hiçbir detay açık değilse)
                                    else -> {
                                        // Tab names are matched as exact strings, so the names
                                        // sent through onTabChange must match these labels. Any
                                        // other value falls to the last branch, which writes "Ana
                                        // Sayfa" back during composition and redraws the home tab.
                                        // The live and favourite callbacks write LiveState's
                                        // category and stream ids before switching to "Canlı Tv",
                                        // so those ids are already set when that branch composes.
                                        // Refresh only clears the shared caches and the search
                                        // state, and stays on the settings tab.
                                        when (selectedMenuTab) {
                                            "Ana Sayfa" -> MainScreen(
                                                username = username,
                                                password = password,
                                                onTabChange = { tabName -> selectedMenuTab = tabName },
                                                onMovieClick = { movie -> selectedMovieId = movie.streamId },
                                                onPlayClick = { movie -> playingMovie = movie },
                                                onSeriesClick = { series -> selectedSeriesId = series.seriesId },
                                                onLiveClick = { liveStream ->
                                                    // Canlı seçimi yapıldığında kategori ve kanalı belirle,
                                                    // ardından Canlı TV sekmesine geçiş yap.
                                                    LiveState.lastSelectedCategoryId = liveStream.categoryId
                                                    LiveState.lastSelectedStreamId = liveStream.streamId
                                                    selectedMenuTab = "Canlı Tv"
                                                }
                                            )
                                            "Canlı Tv" -> LiveScreen(username, password)
                                            "Film" -> MovieScreen(
                                                username = username,
                                                password = password,
                                                onMovieClick = { movie -> selectedMovieId = movie.streamId }
                                            )
                                            "Dizi" -> SeriesScreen(
                                                username = username,
                                                password = password,
                                                onSeriesClick = { series ->
                                                    selectedSeriesId = series.seriesId
                                                }
                                            )
                                            "Favoriler" -> FavoriteScreen(
                                                username = username,
                                                password = password,
                                                onPlayChannel = { liveStream ->
                                                    // 1. Kanalın kategorisini bildir
                                                    LiveState.lastSelectedCategoryId = liveStream.categoryId

                                                    // 2. Kanalın ID'sini kaydet
                                                    LiveState.lastSelectedStreamId = liveStream.streamId

                                                    // 3. Sekmeyi değiştir
                                                    selectedMenuTab = "Canlı Tv"
                                                }
                                            )
                                            "Ayarlar" -> SettingsScreen(
                                                username = username,
                                                password = password,
                                                onLogout = {
                                                    UserSession.logout(this@MainActivity)
                                                    currentScreen = "login"
                                                },
                                                onRefresh = {
                                                    // İçerik önbelleklerini temizliyoruz
                                                    HomeState.clear()
                                                    VODState.movieCache.clear()
                                                    VODState.seriesCache.clear()
                                                    LiveState.channelCache.clear()
                                                    SearchManager.clear()

                                                    Toast.makeText(
                                                        this@MainActivity,
                                                        "İçerikler yenilendi",
                                                        Toast.LENGTH_SHORT
                                                    ).show()
                                                }
                                            )
                                            else -> selectedMenuTab = "Ana Sayfa"
                                        }
                                    }
                                }
                            }

                            // Çıkış dialoğu içeriğin üzerinde gösterilir
                            if (showExitDialog) {
                                // Confirming calls finish(), which ends the activity. Dismissing
                                // only hides the dialog, leaving the screen below unchanged.
                                ExitDialog(onConfirm = { finish() }, onDismiss = { showExitDialog = false })
                            }
                        }

                        // --- YÜKLEME ÇARKI ---
                        // Eğer isLoading true ise en üstte ortalanmış bir çark gösterilir
                        if (isLoading) {
                            // The spinner box is the last child of the outer Box, so it draws
                            // above whichever screen is showing. It fills the screen and centres
                            // the indicator.
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                CircularProgressIndicator(color = GoldPrimary)
                            }
                        }
                    }
                }
            }
        }
    }
}
