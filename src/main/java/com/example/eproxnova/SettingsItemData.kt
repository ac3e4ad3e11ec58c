/*
 * Describes one settings entry: a title, an icon and a subtitle.
 */
package com.example.eproxnova

import androidx.compose.ui.graphics.vector.ImageVector

data class SettingsItemData(val title: String, val icon: ImageVector, val subtitle: String)
