package com.example.eproxnova

import androidx.compose.runtime.Composable

@Composable
fun SeriesScreen(username: String, password: String, onSeriesClick: (SeriesStream) -> Unit = {}) {
}
