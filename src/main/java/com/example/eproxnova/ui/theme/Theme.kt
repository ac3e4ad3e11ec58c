package com.example.eproxnova.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

// Some screens import the same colours under lower-case names; they live in
// this file, since the two spellings would clash as getters of one file class.
val darkBackground = DarkBackground
val goldPrimary = GoldPrimary
val neonBlue = NeonBlue
val neonPink = NeonPink
val neonPurple = NeonPurple
val surfaceVariant = SurfaceVariant
val textGray = TextGray
val textWhite = TextWhite

private val EproxNovaColors = darkColorScheme(
    primary = NeonBlue,
    secondary = NeonPurple,
    tertiary = GoldPrimary,
    background = DarkBackground,
    surface = SurfaceDark,
    surfaceVariant = SurfaceVariant,
    onBackground = TextWhite,
    onSurface = TextWhite,
    onSurfaceVariant = TextGray
)

@Composable
fun EproxNovaTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = EproxNovaColors, content = content)
}
