/*
 * Builds the settings screen with Compose. On entry it fetches account info once through
 * RetrofitClient.xstreamService and shows a spinner until that call ends, whether it succeeds or
 * fails. It then places an account card beside a grid of action cards. Each card's click is routed
 * by its title string: to a PIN dialog, to a logout that first clears UserSession and then calls
 * onLogout, to PlaybackManager history clearing, or to the caller's onRefresh. Orientation sets
 * the outer padding and the number of grid columns, and each card swaps its colours while it holds
 * focus.
 */
package com.example.eproxnova

import android.content.res.Configuration
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.eproxnova.ui.theme.DeepDarkBlue
import com.example.eproxnova.ui.theme.NeonBlue
import com.example.eproxnova.ui.theme.NeonPurple
import com.example.eproxnova.ui.theme.SurfaceDark
import com.example.eproxnova.ui.theme.SurfaceVariant
import com.example.eproxnova.ui.theme.TextGray
import com.example.eproxnova.ui.theme.TextWhite
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun SettingsScreen(
    username: String,
    password: String,
    onLogout: () -> Unit,
    onRefresh: () -> Unit,
) {
    // Read from the current configuration, so a rotation recomposes the screen with the other
    // padding and column count.
    val isLandscape =
        LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    
    // Stays null when the request throws, and AccountInfoCard then shows its fallback texts.
    var accountInfo       by remember { mutableStateOf<AccountInfoResponse?>(null) }
    // Starts true so the spinner is what appears on the first frame, before the effect has run.
    var isLoading         by remember { mutableStateOf(true) }
    var showPinChangeDialog by remember { mutableStateOf(false) }

    // Keyed on Unit, so the request runs once when the screen enters composition; later changes to
    // username or password do not start a new request.
    LaunchedEffect(Unit) {
        try {
            accountInfo = RetrofitClient.xstreamService.getAccountInfo(username, password)
        } catch (e: Exception) { e.printStackTrace() }
        // Placed after the try/catch so the spinner ends in both cases; after a failure the card
        // is drawn with a null accountInfo.
        isLoading = false
    }

    Column(
        modifier = Modifier.fillMaxSize().background(DeepDarkBlue)
            .padding(if (isLandscape) 48.dp else 16.dp),
        verticalArrangement   = Arrangement.Top,
        horizontalAlignment   = Alignment.Start
    ) {
        Text(
            "AYARLAR",
            color      = TextWhite,
            fontSize   = 32.sp,
            fontWeight = FontWeight.Black,
            modifier   = Modifier.padding(bottom = 24.dp)
        )

        if (isLoading) {
            Box(Modifier.fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator(color = NeonBlue)
            }
        } else {
            // The same Row is used in both orientations: the weights split the width left after
            // padding 40/60 between the account card and the actions.
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment     = Alignment.Top
            ) {
                // The end padding is applied inside the weighted width, so it takes space from the
                // card's 40% share rather than from the grid.
                Column(
                    modifier = Modifier.weight(0.4f).padding(end = 32.dp)
                ) { AccountInfoCard(accountInfo) }

                Column(modifier = Modifier.weight(0.6f)) {
                    // Captured here because the click lambdas below are not composable and cannot
                    // read LocalContext themselves.
                    val context = LocalContext.current

                    // The titles are also the keys matched in the click handler below, so a title
                    // must be changed in both places together.
                    val settingsItems = listOf(
                        SettingsItemData("Ebeveyn Kilidi", Icons.Default.Lock,         "PIN kodunu yönet"),
                        SettingsItemData("Verileri Yenile",Icons.Default.Refresh,      "İçerikleri güncelle"),
                        SettingsItemData("Geçmişi Temizle",Icons.Default.DeleteSweep,  "İzleme listesini sıfırla"),
                        SettingsItemData("Oturumu Kapat",  Icons.Default.ExitToApp,    "Hesaptan çıkış yap")
                    )

                    // A fixed count of 2 in landscape puts the four cards in two rows of two,
                    // while portrait gives a single column of four.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(if (isLandscape) 2 else 1),
                        verticalArrangement   = Arrangement.spacedBy(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        items(settingsItems) { item ->
                            SettingsCard(item = item) {
                                // Any title not matched here falls to else, which is how "Verileri
                                // Yenile" reaches onRefresh; a misspelled title would also end up
                                // refreshing.
                                when (item.title) {
                                    "Ebeveyn Kilidi" -> showPinChangeDialog = true
                                    "Oturumu Kapat" -> {
                                        // Önce oturum ve önbelleği temizle
                                        UserSession.clearSession()
                                                                    // Called after clearSession, so the session is
                                                                    // already cleared when the caller acts on the
                                                                    // logout.
                                                                    onLogout()
                                    }
                                    // İzleme geçmişi PlaybackManager'da tutulur.
                                    "Geçmişi Temizle" -> PlaybackManager.clearHistory(context)
                                    else -> onRefresh()
                                }
                            }
                        }
                    }

                    Spacer(Modifier.height(24.dp))
                    Text(
                        "Sürüm: 1.0.6 | Örnek Stüdyo © 2026",
                        color    = TextGray,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(start = 4.dp)
                    )
                }
            }
        }
    }

    // ── PIN Değiştir Dialog ───────────────────────────────────────────────
    if (showPinChangeDialog) {
        // Drawn outside the Column so it overlays the whole screen, and dismissing it resets the
        // flag that shows it.
        PinChangeDialog(
                    onDismiss  = { showPinChangeDialog = false }
        )
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// AccountInfoCard
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun AccountInfoCard(info: AccountInfoResponse?) {
    // Accepts a null info: every row below falls back to a placeholder instead of failing.
    Card(
        modifier  = Modifier.fillMaxWidth(),
        shape     = RoundedCornerShape(16.dp),
        colors    = CardDefaults.cardColors(containerColor = SurfaceDark),
        border    = BorderStroke(1.dp, Color.White.copy(alpha = 0.05f))
    ) {
        Column(Modifier.padding(24.dp)) {
            Text("HESAP BİLGİLERİ",
                color = NeonPurple, fontSize = 12.sp,
                fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            Spacer(Modifier.height(16.dp))
            // Shows "-" when the response, its userInfo or the username is missing.
            InfoRow("Kullanıcı", info?.userInfo?.username ?: "-")
            // Kotlin's uppercase() is locale-independent, so the status text does not depend on
            // the device language.
            InfoRow("Durum", info?.userInfo?.status?.uppercase() ?: "Bilinmiyor")
            // exp_date is read as seconds since the epoch and multiplied by 1000 for Date's
            // milliseconds, e.g. 1700000000 becomes 1700000000000. It is formatted in the default
            // time zone, and a null or unparsable value shows "Sınırsız".
            val expText = info?.userInfo?.exp_date?.let {
                try {
                    SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
                        .format(Date(it.toLong() * 1000L))
                } catch (e: Exception) { "Sınırsız" }
            } ?: "Sınırsız"
            InfoRow("Bitiş Tarihi", expText)
            // Each side falls back to "0" on its own, e.g. active 1 and a missing max show "1 /
            // 0".
            InfoRow("Aktif Bağlantı",
                "${info?.userInfo?.active_cons ?: "0"} / ${info?.userInfo?.max_connections ?: "0"}")
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Yardımcı Composable'lar
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun InfoRow(label: String, value: String) {
    // A gray label stacked above a bold white value, with vertical padding that spaces consecutive
    // rows.
    Column(modifier = Modifier.padding(vertical = 8.dp)) {
        Text(label, color = TextGray, fontSize = 11.sp)
        Text(value, color = TextWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun PinChangeDialog(onDismiss: () -> Unit) {
    // Only informational: the confirm button and an outside tap both call onDismiss, and no PIN is
    // read or changed.
    AlertDialog(
        onDismissRequest  = onDismiss,
        confirmButton     = { TextButton(onClick = onDismiss) { Text("Tamam") } },
        title             = { Text("PIN Sıfırlama") },
        text              = { Text("Lütfen PIN sıfırlama işlemi için destek veya yöneticinizle iletişime geçin.",
            color = TextWhite.copy(alpha = 0.8f), fontSize = 14.sp) },
        containerColor    = SurfaceDark
    )
}

@Composable
fun SettingsCard(item: SettingsItemData, onClick: () -> Unit) {
    // Held per card, so only the focused card is highlighted.
    var isFocused by remember { mutableStateOf(false) }
    // Passing onClick makes the Surface clickable and focusable; onFocusChanged feeds isFocused,
    // which inverts the colours to a white background with dark content and a thicker NeonBlue
    // border.
    Surface(
        onClick  = onClick,
        modifier = Modifier.height(110.dp).onFocusChanged { isFocused = it.isFocused },
        shape    = RoundedCornerShape(16.dp),
        color    = if (isFocused) Color.White else SurfaceVariant,
        border   = BorderStroke(
            if (isFocused) 2.dp else 1.dp,
            if (isFocused) NeonBlue else Color.White.copy(alpha = 0.05f)
        )
    ) {
        Row(Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
            // contentDescription is null, so screen readers rely on the title text next to the
            // icon.
            Icon(item.icon, null, Modifier.size(28.dp),
                tint = if (isFocused) Color.Black else NeonBlue)
            Spacer(Modifier.width(16.dp))
            Column {
                Text(item.title,
                    color = if (isFocused) Color.Black else TextWhite,
                    fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(item.subtitle,
                    color = if (isFocused) Color.Black.copy(0.7f) else TextGray,
                    fontSize = 11.sp)
            }
        }
    }
}
