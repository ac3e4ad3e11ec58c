package com.example.eproxnova

import androidx.compose.runtime.Composable

@Composable
fun LiveScreen(username: String, password: String) {
}
