package com.garlafen.tv

import com.garlafen.tv.data.Credentials

/** Whether the app is signed in to a media server. */
sealed interface AuthState {
    data object Loading : AuthState
    data object LoggedOut : AuthState
    data class LoggedIn(val credentials: Credentials) : AuthState
}
