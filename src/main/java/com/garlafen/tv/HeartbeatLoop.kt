package com.garlafen.tv

import com.garlafen.tv.data.ActivePlayback
import com.garlafen.tv.data.ApiClient
import com.garlafen.tv.data.Prefs
import com.garlafen.tv.data.TvDeviceInfo

// Sends a heartbeat every time the playback state changes; never returns.
internal suspend fun heartbeatLoop(info: TvDeviceInfo, client: ApiClient, prefs: Prefs): Nothing {
    // This collect never completes, which the Nothing return type relies on; only cancellation
    // ends it.
    ActivePlayback.state.collect {
        sendBeat(info, client, prefs)
    }
}
