/*
 * Shows a two-button dialog asking whether to leave the app. It decides nothing itself: the
 * caller's onConfirm performs the exit, and onDismiss closes the dialog.
 */
package com.example.eproxnova

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.example.eproxnova.ui.theme.NeonBlue
import com.example.eproxnova.ui.theme.SurfaceDark
import com.example.eproxnova.ui.theme.TextWhite

@Composable
fun ExitDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // A tap outside the dialog or a back press calls onDismiss, the same as the refusing button,
    // so the caller handles only two outcomes.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text("Evet", color = NeonBlue) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Hayır", color = TextWhite) } },
        title = { Text("Çıkış") },
        text = { Text("Uygulamadan çıkmak istiyor musunuz?", color = TextWhite.copy(alpha = 0.8f)) },
        containerColor = SurfaceDark
    )
}
