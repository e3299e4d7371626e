package com.garlafen.tv.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import coil.ImageLoader
import com.garlafen.tv.data.ApiClient
import com.garlafen.tv.data.Episode
import com.garlafen.tv.data.MediaDetail

/**
 * Captures all eighteen arguments of runDetailContent so the composable can run again with unchanged
 * inputs.
 */
internal class DetailContentLambda(
    private val detail: MediaDetail,
    private val client: ApiClient,
    private val loader: ImageLoader,
    private val onMarkWatched: (Episode, Boolean) -> Unit,
    private val watchedCounts: Map<Int, Int>,
    private val labels: Map<Int, String>,
    private val onSelect: (Episode) -> Unit,
    private val onPlay: (Episode) -> Unit,
    private val onPlayAll: (List<Episode>) -> Unit,
    private val onDownload: (Episode) -> Unit,
    private val selectedSeason: Int?,
    private val onSeasonChange: (Int) -> Unit,
    private val focusRequester: FocusRequester,
    private val error: String?,
    private val modifier: Modifier,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int
) : (Composer?, Int) -> Unit {
    /** The argument order must match runDetailContent exactly. */
    override fun invoke(composer: Composer?, flags: Int) = runDetailContent(detail, client, loader, onMarkWatched, watchedCounts, labels, onSelect, onPlay, onPlayAll, onDownload, selectedSeason, onSeasonChange, focusRequester, error, modifier, changed, changed1, changed2, composer, flags)
}
