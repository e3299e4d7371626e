package com.garlafen.tv.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Clears the active sync title after five seconds. */
internal suspend fun clearSyncTitleAfterDelay(activeSyncTitle: MutableState<String?>) {
    // If the coroutine is cancelled during this wait, the title stays set.
    delay(5_000)
    setActiveSyncTitle(activeSyncTitle, null)
}
