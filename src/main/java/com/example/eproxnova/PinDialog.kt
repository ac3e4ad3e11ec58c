/*
 * Guards adult categories behind a fixed parental PIN. isAdultContent flags a category by its name
 * alone, and PinDialog calls onSuccess only when the typed entry equals PARENTAL_PIN. The typed
 * entry and a wrong-entry flag are held in remembered state. Both dismissing and cancelling call
 * onDismiss without any check.
 */
package com.example.eproxnova

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.example.eproxnova.ui.theme.NeonBlue
import com.example.eproxnova.ui.theme.SurfaceDark
import com.example.eproxnova.ui.theme.TextWhite

/**
 * Ebeveyn kilidi PIN'i. Uygulama içinden değiştirilemez; sıfırlama destek veya yöneticidedir.
 */
const val PARENTAL_PIN = "0000"

/**
 * Each marker is searched anywhere in the name, with no word boundaries. The test category
 * "Yetişkin +18 XXX" matches on "+18", the first marker tried.
 */
private val adultMarkers = listOf("+18", "18+", "xxx", "adult", "yetişkin")

/**
 * A category is adult when its name carries one of the markers, in any case.
 */
fun isAdultContent(name: String) = adultMarkers.any { name.contains(it, ignoreCase = true) }

/**
 * onSuccess runs only for the right PIN; a wrong one clears the field and keeps the dialog open.
 */
@Composable
fun PinDialog(onDismiss: () -> Unit, onSuccess: () -> Unit) {
    var pin by remember { mutableStateOf("") }
    // Set only by a failed confirm and cleared on the next keystroke, so the error line stays
    // until the user types again.
    var isWrong by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                if (pin == PARENTAL_PIN) onSuccess() else { isWrong = true; pin = "" }
            }) { Text("Onayla", color = NeonBlue) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("İptal", color = TextWhite) } },
        title = { Text("Ebeveyn Kilidi") },
        text = {
            Column {
                // NumberPassword asks for a digit keyboard and the transformation masks what is
                // typed. Neither limits length or content, so the comparison in the confirm button
                // is the only check.
                OutlinedTextField(
                    value = pin,
                    onValueChange = { pin = it; isWrong = false },
                    label = { Text("PIN") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                )
                if (isWrong) Text("Hatalı PIN", color = Color.Red)
            }
        },
        containerColor = SurfaceDark
    )
}
