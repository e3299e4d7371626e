/*
 * Shows a PIN screen in front of the app's content until the PIN stored in Prefs is typed, or
 * skips it when no PIN is stored. The stored PIN comes from a flow that starts at null, so nothing
 * is drawn until the store answers. Once unlocked, a saveable flag keeps the content showing
 * through recreation. The typed text and the wrong-PIN flag live only while this composable stays
 * in the composition.
 */
package com.garlafen.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import com.garlafen.tv.data.Prefs
import com.garlafen.tv.ui.theme.K
import kotlinx.coroutines.flow.map

/** Shows [content] once the stored PIN is entered; with no PIN stored, at once. */
@Composable
fun Locked(prefs: Prefs, content: @Composable () -> Unit) {
    // Null while loading, empty when no PIN is stored.
    val pin by remember { prefs.pin.map { it.orEmpty() } }.collectAsState(initial = null)
    // Survives activity recreation, so a rotation or process restore doesn't ask for the PIN again
    // once it has been entered.
    var unlocked by rememberSaveable { mutableStateOf(false) }
    var entry by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    // Draws nothing until the store has answered, so neither the lock screen nor the content
    // flashes while the PIN is unknown.
    val stored = pin ?: return
    if (stored.isEmpty() || unlocked) {
        // A PIN set later in this run doesn't lock the app until the next start.
        SideEffect { unlocked = true }
        return content()
    }
    Column(
        Modifier.fillMaxSize().background(K.bg),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Enter PIN", color = K.textPrimary, style = K.section)
        // Each edit clears the wrong flag, so "Wrong PIN" goes away as soon as the user types
        // again.
        OutlinedTextField(
            entry, { entry = it; wrong = false }, label = { Text("PIN") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        )
        // The match is exact string equality with the stored PIN; any other entry, including an
        // empty one, sets the wrong flag.
        Button(onClick = { if (entry == stored) unlocked = true else wrong = true }) { Text("Unlock") }
        if (wrong) Text("Wrong PIN", color = K.accent, style = K.body)
    }
}
