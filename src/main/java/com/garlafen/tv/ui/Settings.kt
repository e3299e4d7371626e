/*
 * Lays out the Settings column: a read-only text with server, device id and app version, buttons
 * for sync, clearing watch history and signing out, and a PIN field whose buttons depend on the
 * stored PIN. The PIN flow is a small state machine. With no stored PIN, or right after a verified
 * Change, the field takes a new PIN and Save stores it. Otherwise each AfterVerify entry gets its
 * own button, which first checks the typed PIN through verifyPin. Every step empties the field and
 * reports its outcome in message.
 */
package com.garlafen.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.garlafen.tv.BuildConfig
import com.garlafen.tv.data.ApiClient
import com.garlafen.tv.data.Prefs
import com.garlafen.tv.data.WatchProgress
import com.garlafen.tv.ui.theme.K
import kotlinx.coroutines.launch

/** The Settings section: this device, sync, history, the PIN, sign out. */
@Composable
internal fun SettingsSection(client: ApiClient, activeSyncTitle: String?, onSync: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { Prefs(context) }
    val scope = rememberCoroutineScope()
    // Starts empty and fills in once prefs returns the existing or newly made id.
    val deviceId by produceState("") { value = prefs.getOrCreateDeviceId() }
    // Null both before the flow emits and when no PIN is stored, so either case shows the new-PIN
    // form.
    val pin by remember { prefs.pin }.collectAsState(null)
    var input by remember { mutableStateOf("") }
    var verified by remember { mutableStateOf<AfterVerify?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // Example: pin "1234" and verified == Change gives true, so the field reads "New PIN" and only
    // Save is offered.
    val newPin = pin == null || verified == AfterVerify.Change
    // Verifies the typed PIN, then [after]; null saves it as the new PIN.
    val pinStep = { after: AfterVerify? ->
        scope.launch {
            message = when {
                // verified takes verifyPin's result. A correct Change leaves it set so the next
                // Save writes a new PIN. A wrong PIN resets it to null.
                after != null -> verifyPin(prefs, pin, input, after).also { verified = it }
                    ?.let { if (it == AfterVerify.Disable) "PIN removed" else "Enter the new PIN" } ?: "Wrong PIN"
                // A blank Save stores nothing and only clears the message.
                input.isBlank() -> null
                else -> "PIN saved".also { prefs.savePin(input); verified = null }
            }
            // Runs after every branch, so the typed PIN never stays in the field.
            input = ""
        }
    }

    Column(Modifier.padding(horizontal = K.gutter), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            "Server: ${client.credentials.serverUrl}\nDevice id: $deviceId\nApp version: ${BuildConfig.VERSION_NAME}",
            color = K.textPrimary, style = K.body,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(onSync) { Text("Sync") }
            Button({ scope.launch { WatchProgress.clearAll(context) } }) { Text("Clear watch history") }
            Button({ scope.launch { prefs.clear() } }) { Text("Sign out") }
        }
        activeSyncTitle?.let { Text("Syncing $it", color = K.textMuted, style = K.body) }
        OutlinedTextField(
            input, { input = it }, label = { Text(if (newPin) "New PIN" else "Current PIN") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Button labels come from enum names, e.g. "Disable PIN".
            if (newPin) Button({ pinStep(null) }) { Text("Save PIN") }
            else AfterVerify.entries.forEach { a -> Button({ pinStep(a) }) { Text("${a.name} PIN") } }
        }
        message?.let { Text(it, color = K.accent, style = K.body) }
    }
}

/** Null for a wrong PIN (nothing changes); Disable removes the PIN. */
internal suspend fun verifyPin(prefs: Prefs, stored: String?, entered: String, then: AfterVerify): AfterVerify? {
    // With no stored PIN every attempt counts as wrong.
    if (stored == null || entered != stored) return null
    // Only Disable changes storage here; for Change the caller saves the new PIN in a later step.
    if (then == AfterVerify.Disable) prefs.savePin(null)
    return then
}
