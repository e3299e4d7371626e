/*
 * Tries the typed server and key, saves them only if the server answers, and reports progress and
 * failure through caller-owned states.
 */
package com.garlafen.tv

import androidx.compose.runtime.MutableState
import com.garlafen.tv.data.ApiClient
import com.garlafen.tv.data.Credentials
import com.garlafen.tv.data.Prefs

// Checks the server by listing the library before saving the credentials.
suspend fun performLogin(
    loginServerInput: String,
    loginKeyInput: String,
    prefs: Prefs,
    loginBusy: MutableState<Boolean>,
    loginError: MutableState<String?>,
) {
    loginBusy.value = true
    loginError.value = null
    try {
        val creds = Credentials(serverUrl = loginServerInput.trimEnd('/'), deviceKey = loginKeyInput)
        ApiClient(creds).listLibrary()
        prefs.save(creds.serverUrl, loginKeyInput)
    } catch (e: Exception) {
        loginError.value = e.message ?: "Could not reach server"
    } finally {
        // Runs after success and failure alike, so the busy flag never stays raised.
        loginBusy.value = false
    }
}
