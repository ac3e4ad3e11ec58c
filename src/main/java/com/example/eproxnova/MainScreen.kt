package com.example.eproxnova

import androidx.compose.runtime.Composable

@Composable
fun MainScreen(
    username: String,
    password: String,
    onTabChange: (String) -> Unit,
    onMovieClick: (MovieStream) -> Unit,
    onPlayClick: (MovieStream) -> Unit,
    onSeriesClick: (SeriesStream) -> Unit,
    onLiveClick: (LiveStream) -> Unit
) {
}
