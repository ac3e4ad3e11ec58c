package com.example.eproxnova

import androidx.compose.runtime.Composable

@Composable
fun FavoriteScreen(username: String, password: String, onPlayChannel: (LiveStream) -> Unit) {
}
