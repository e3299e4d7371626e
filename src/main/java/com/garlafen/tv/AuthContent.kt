/*
 * Chooses what to show from a flow of auth states, starting at Loading until the flow emits. Login
 * runs as a coroutine in this composable's scope, with its busy flag and error held in remembered
 * state that the login form reads back. Once logged in, a keyed effect runs restoreSession while
 * the content is drawn behind Locked.
 */
package com.garlafen.tv

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garlafen.tv.data.Prefs
import com.garlafen.tv.ui.LoginScreen
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Renders the right screen for the current auth state.
 *
 * - [AuthState.Loading] — centred progress.
 * - [AuthState.LoggedOut] — centred progress until the device id is loaded, then the login form.
 * - [AuthState.LoggedIn] — the session content behind the [Locked] gate.
 */
@Composable
internal fun AuthContent(
    authState: Flow<AuthState>,
    prefs: Prefs,
    lockedContent: @Composable (session: AuthState.LoggedIn) -> Unit,
) {
    val s by authState.collectAsState(initial = AuthState.Loading)
    val scope = rememberCoroutineScope()
    // These states survive recomposition; a blank deviceId keeps the LoggedOut branch on the
    // spinner instead of the form.
    val loginError = remember { mutableStateOf<String?>(null) }
    val loginBusy = remember { mutableStateOf(false) }
    val deviceId = remember { mutableStateOf("") }

    // Load the stored device id once.
    loadDeviceId(prefs, deviceId)

    // The launch uses the composition's scope, so a login still running is cancelled when
    // AuthContent leaves the composition.
    val startLogin: (serverUrl: String, deviceKey: String) -> Unit = { serverUrl, deviceKey ->
        scope.launch {
            try {
                performLogin(
                    loginServerInput = serverUrl.trim(),
                    loginKeyInput = deviceKey.trim(),
                    prefs = prefs,
                    loginBusy = loginBusy,
                    loginError = loginError,
                )
            } finally {
                // Runs even when performLogin throws or is cancelled, so the form never stays
                // stuck in its busy state.
                loginBusy.value = false
            }
        }
    }

    // Binding the state to st lets the LoggedIn branch smart-cast and read st.credentials.
    when (val st = s) {
        AuthState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        is AuthState.LoggedOut -> if (deviceId.value.isBlank()) {
            // Wait until the device id has been loaded.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            LoginScreen(
                error = loginError.value,
                busy = loginBusy.value,
                serverUrl = "https://server.example",
                initialDeviceId = deviceId.value,
                prefs = prefs,
                onLogin = startLogin,
            )
        }
        is AuthState.LoggedIn -> {
            // Keyed on credentials and deviceId: if either changes, the running restore is
            // cancelled and started again with the new values.
            LaunchedEffect(st.credentials, deviceId.value) {
                restoreSession(st, deviceId, prefs)
            }
            Locked(prefs = prefs) { lockedContent(st) }
        }
    }
}
