package com.garlafen.tv.ui

import androidx.compose.runtime.Composer
import coil.ImageLoader
import com.garlafen.tv.data.ApiClient
import com.garlafen.tv.data.MediaItem
import com.garlafen.tv.ui.components.Section

/**
 * Captures all twenty-one arguments of homeLambda6 so the home content can run again with the same
 * inputs.
 */
internal class HomeScreenLambda6(
    private val movies: List<MediaItem>,
    private val series: List<MediaItem>,
    private val recommendations: List<MediaItem>,
    private val resume: Map<String, Long>,
    private val ratings: Map<String, Int>,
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
    private val sheetSheetValue: Section,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * The order must match homeLambda6, since several adjacent parameters share a type. The bare
     * changed1 is the invoke parameter, not the field.
     */
    override fun invoke(composer: Composer?, changed1: Int) = homeLambda6(this.movies, this.series, this.recommendations, this.resume, this.ratings, this.recentItems, this.loading, this.client, this.loader, this.onOpen, this.onPlay, this.onSearch, this.onRefresh, this.signedIn, this.error, this.activeSyncTitle, this.onSync, this.sheetSheetValue, this.changed, this.changed1, this.changed2, composer, changed1)
}
