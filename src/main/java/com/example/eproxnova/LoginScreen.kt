/*
 * Draws the sign-in form with two text fields held in saveable state and a button that passes both
 * values to onLogin. The screen keeps no other state and shows no result, so any error or
 * navigation happens outside it. Every control is capped at 400 dp wide, which keeps the form
 * narrow on large screens while still filling small ones.
 */
package com.example.eproxnova

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.eproxnova.ui.theme.DarkBackground
import com.example.eproxnova.ui.theme.NeonBlue
import com.example.eproxnova.ui.theme.TextGray

/**
 * Only collects the credentials; MainActivity's callback does the login and its outcome.
 */
@Composable
fun LoginScreen(onLogin: (String, String) -> Unit) {
    // rememberSaveable keeps the typed text across configuration changes and saved-state
    // restoration, and both fields start empty.
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize().background(DarkBackground).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("EproxNova", color = NeonBlue, fontSize = 36.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(8.dp))
        Text("Hesabınıza giriş yapın", color = TextGray, fontSize = 14.sp)
        Spacer(Modifier.height(32.dp))
        // singleLine stops Enter from adding a newline to the name.
        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            label = { Text("Kullanıcı Adı") },
            singleLine = true,
            modifier = Modifier.widthIn(max = 400.dp).fillMaxWidth()
        )
        Spacer(Modifier.height(16.dp))
        // The characters are masked only on screen, and a password keyboard is requested; the
        // state still holds the plain text.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Şifre") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.widthIn(max = 400.dp).fillMaxWidth()
        )
        Spacer(Modifier.height(24.dp))
        // Leading and trailing spaces are trimmed only in the values sent, so " user " arrives as
        // "user" while the field keeps what was typed. Empty fields are not blocked, so onLogin
        // can receive empty strings.
        Button(
            onClick = { onLogin(username.trim(), password.trim()) },
            colors = ButtonDefaults.buttonColors(containerColor = NeonBlue),
            modifier = Modifier.widthIn(max = 400.dp).fillMaxWidth().height(52.dp)
        ) {
            Text("GİRİŞ YAP", color = Color.Black, fontWeight = FontWeight.Bold)
        }
    }
}
