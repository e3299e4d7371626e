package com.garlafen.tv.ui

import androidx.compose.runtime.MutableState
import com.garlafen.tv.data.ApiClient
import com.garlafen.tv.data.MediaItem

/** Reloads the home rows into the given states. */
internal suspend fun reloadHome(
    client: ApiClient,
    movies: MutableState<List<MediaItem>>,
    series: MutableState<List<MediaItem>>,
    error: MutableState<String?>,
) {
    // Rows and errors go into the given states, and nothing is returned.
    load(client, movies, series, error)
}
