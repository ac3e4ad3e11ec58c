/*
 * Holds the app's colour constants. Theme.kt maps eight of them into the Material dark scheme, and
 * screens such as PinDialog use them directly.
 */
package com.example.eproxnova.ui.theme

import androidx.compose.ui.graphics.Color

val DarkBackground = Color(0xFF0A0E1A)
val DeepDarkBlue = Color(0xFF0D1530)
val NeonBlue = Color(0xFF00E5FF)
val NeonPurple = Color(0xFFB24BF3)
val NeonPink = Color(0xFFFF2E88)
val GoldPrimary = Color(0xFFFFC83D)
val SurfaceDark = Color(0xFF141B2D)
val SurfaceVariant = Color(0xFF1F2940)
val TextGray = Color(0xFF9AA4B8)
val TextWhite = Color(0xFFF4F6FA)

