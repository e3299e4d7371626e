/*
 * Shows the sign-in form and, at the same time, runs a TvSetupServer so the server address and
 * device key can also be sent from a phone. Both routes end in connect, which cleans the address,
 * fills the fields, saves the address in the background and calls onLogin. A stored server
 * address, once read, replaces the initial one. While busy, a spinner takes the place of the
 * Connect button.
 */
package com.garlafen.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garlafen.tv.data.Prefs
import com.garlafen.tv.setup.TvSetupServer
import com.garlafen.tv.ui.components.LogoBadge
import com.garlafen.tv.ui.theme.K
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** The sign-in form, also reachable from a phone through a [TvSetupServer]. */
@Composable
fun LoginScreen(
    error: String?,
    busy: Boolean,
    serverUrl: String,
    initialDeviceId: String,
    prefs: Prefs,
    onLogin: (String, String) -> Unit,
) {
    // remember has no key, so later changes to serverUrl or initialDeviceId do not reach the
    // fields once they exist.
    var address by remember { mutableStateOf(serverUrl) }
    var key by remember { mutableStateOf(initialDeviceId) }
    var setupAddress by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The setup server's callback is captured once, inside DisposableEffect(Unit). Going through
    // this updated state lets it call the newest onLogin rather than the first.
    val login by rememberUpdatedState(onLogin)
    // Runs once. A null stored address leaves the field as it is.
    LaunchedEffect(Unit) { prefs.serverUrl.first()?.let { address = it } }
    val connect = { url: String, deviceKey: String ->
        val cleaned = url.trim().trimEnd('/')
        address = cleaned
        key = deviceKey
        scope.launch { saveServerUrl(prefs, cleaned) }
        login(cleaned, deviceKey)
    }
    // The server starts once for the life of this screen. Its address is shown below, and
    // LoginScreenDisposable(server) is the effect's disposal.
    DisposableEffect(Unit) {
        val server = TvSetupServer { url, deviceKey -> connect(url, deviceKey) }
        server.start()
        setupAddress = server.address
        LoginScreenDisposable(server)
    }
    Column(
        Modifier.fillMaxSize().background(K.bg),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        LogoBadge(64.dp)
        Text("Sign in to your media server", color = K.textPrimary, style = K.section)
        OutlinedTextField(address, { address = it }, Modifier.width(420.dp), label = { Text("Server address") }, singleLine = true)
        OutlinedTextField(key, { key = it }, Modifier.width(420.dp), label = { Text("Device key") }, singleLine = true)
        // Connect sends whatever is in the two fields through the same cleaning as the phone
        // route.
        if (busy) CircularProgressIndicator() else Button(onClick = { connect(address, key) }) { Text("Connect") }
        error?.let { Text(it, color = K.accent, style = K.body) }
        setupAddress?.let { Text("Or open $it on a phone on the same network", color = K.textMuted, style = K.body) }
    }
}
