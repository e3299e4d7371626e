package com.garlafen.tv.ui

import androidx.compose.runtime.Composer
import coil.ImageLoader
import com.garlafen.tv.data.ApiClient
import com.garlafen.tv.data.MediaItem
import com.garlafen.tv.ui.components.Section

/**
 * Captures all twenty-one arguments of runHomeContent so the home content can run again with the same
 * inputs.
 */
internal class HomeContentLambda(
    private val movies: List<MediaItem>,
    private val series: List<MediaItem>,
    private val recommendations: List<MediaItem>,
    private val resume: Map<String, Long>,
    private val watchedCounts: Map<String, Int>,
    private val recentItems: List<MediaItem>,
    private val loading: Boolean,
    private val client: ApiClient,
    private val loader: ImageLoader,
    private val onOpen: (MediaItem) -> Unit,
    private val onPlay: (MediaItem) -> Unit,
    private val onSearch: (String) -> Unit,
    private val onRefresh: () -> Unit,
    private val signedIn: Boolean,
    private val error: String?,
    private val activeSyncTitle: String?,
    private val onSync: () -> Unit,
    private val startSection: Section,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int
) : (Composer?, Int) -> Unit {
    /** The order must match runHomeContent, since several adjacent parameters share a type. */
    override fun invoke(composer: Composer?, flags: Int) = runHomeContent(movies, series, recommendations, resume, watchedCounts, recentItems, loading, client, loader, onOpen, onPlay, onSearch, onRefresh, signedIn, error, activeSyncTitle, onSync, startSection, changed, changed1, changed2, composer, flags)
}
