package com.garlafen.tv

import android.os.Build
import androidx.compose.runtime.MutableState
import com.garlafen.tv.data.ActivePlayback
import com.garlafen.tv.data.ApiClient
import com.garlafen.tv.data.Prefs
import com.garlafen.tv.data.ServerException
import com.garlafen.tv.data.TvDeviceInfo
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Keeps a signed-in session reported to the server; waits while the device id is not loaded. */
suspend fun restoreSession(session: AuthState.LoggedIn, deviceId: MutableState<String>, prefs: Prefs) {
    if (deviceId.value.isBlank()) return
    heartbeatLoop(TvDeviceInfo(deviceId.value, Build.MODEL, BuildConfig.VERSION_NAME), ApiClient(session.credentials), prefs)
}

/** Posts one heartbeat; a server that no longer knows the key signs this device out. */
internal suspend fun sendBeat(info: TvDeviceInfo, client: ApiClient, prefs: Prefs) {
    // The player is read on the main thread only.
    val position = withContext(Dispatchers.Main.immediate) { ActivePlayback.current?.currentPosition?.div(1000.0) ?: 0.0 }
    try {
        client.heartbeat(info, ActivePlayback.state.value, position)
    } catch (e: ServerException) {
        if (e.status == 401) prefs.clear()
    } catch (_: IOException) {
        // Left for the next beat.
    }
}
