/*
 * Wraps content in MaterialTheme with one fixed dark scheme built from the palette, so Material
 * components take these colours by default. No light scheme is defined, and nothing switches with
 * the system setting.
 */
package com.example.eproxnova.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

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
