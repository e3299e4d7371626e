package com.garlafen.tv.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import coil.ImageLoader
import com.garlafen.tv.data.ApiClient
import com.garlafen.tv.data.Episode
import com.garlafen.tv.data.MediaDetail

/**
 * Captures all eighteen arguments of detailLambda4 so the composable can run again with unchanged
 * inputs.
 */
internal class DetailScreenLambda4(
    private val detail: MediaDetail,
    private val client: ApiClient,
    private val loader: ImageLoader,
    private val onMarkWatched: (Episode, Boolean) -> Unit,
    private val ratings: Map<Int, Int>,
    private val labels: Map<Int, String>,
    private val onSelect: (Episode) -> Unit,
    private val onPlay: (Episode) -> Unit,
    private val onPlayAll: (List<Episode>) -> Unit,
    private val onDownload: (Episode) -> Unit,
    private val episodesBarModifier: Int?,
    private val onSeasonChange: (Int) -> Unit,
    private val focusRequester: FocusRequester,
    private val label: String?,
    private val modifier: Modifier,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * The argument order must match detailLambda4 exactly. The bare changed1 is the invoke
     * parameter, not the captured field.
     */
    override fun invoke(composer: Composer?, changed1: Int) = detailLambda4(this.detail, this.client, this.loader, this.onMarkWatched, this.ratings, this.labels, this.onSelect, this.onPlay, this.onPlayAll, this.onDownload, this.episodesBarModifier, this.onSeasonChange, this.focusRequester, this.label, this.modifier, this.changed, this.changed1, this.changed2, composer, changed1)
}
