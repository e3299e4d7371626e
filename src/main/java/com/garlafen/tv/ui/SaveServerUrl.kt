package com.garlafen.tv.ui

import com.garlafen.tv.data.Prefs

/** Persists the cleaned server address. */
internal suspend fun saveServerUrl(prefs: Prefs, url: String) {
    // Expects an already cleaned address, since no trimming or validation happens here.
    prefs.saveServerUrl(url)
}
