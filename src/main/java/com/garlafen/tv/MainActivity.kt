/*
 * Maps stored credentials to an auth state and passes it to AuthContent with a lambda that renders
 * HomeScreen for a session.
 */
package com.garlafen.tv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember
import com.garlafen.tv.data.ApiClient
import com.garlafen.tv.data.Prefs
import com.garlafen.tv.ui.HomeScreen
import kotlinx.coroutines.flow.map

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = Prefs(applicationContext)
        // Null credentials become LoggedOut, and any saved set becomes LoggedIn holding it.
        val credentialsFlow = prefs.credentials.map { creds ->
            if (creds != null) AuthState.LoggedIn(creds) else AuthState.LoggedOut
        }
        setContent {
            // Keyed on session, so one ApiClient is reused across recompositions and rebuilt only
            // for a new session.
            AuthContent(credentialsFlow, prefs) { session ->
                HomeScreen(remember(session) { ApiClient(session.credentials) }, prefs)
            }
        }
    }
}
