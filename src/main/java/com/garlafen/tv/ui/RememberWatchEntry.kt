package com.garlafen.tv.ui

import android.content.Context
import com.garlafen.tv.data.Episode
import com.garlafen.tv.data.MediaDetail
import com.garlafen.tv.data.WatchProgress

/** Saves the watch entry for an episode of the loaded detail. */
internal suspend fun rememberWatchEntry(
    context: Context,
    detail: MediaDetail,
    episode: Episode,
) {
    // Builds the entry from the detail and the episode, then hands it to WatchProgress.
    WatchProgress.remember(context, watchEntryFor(detail, episode))
}
