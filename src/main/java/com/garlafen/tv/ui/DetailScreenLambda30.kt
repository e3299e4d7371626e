package com.garlafen.tv.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.exoplayer.offline.Download
import com.garlafen.tv.data.Episode
import com.garlafen.tv.data.WatchEntry

/**
 * Holds every argument of detailLambda30 so the same call can run again with a Composer.
 */
internal class DetailScreenLambda30(
    private val episode: Episode,
    private val onPlay: () -> Unit,
    private val modifier: Modifier,
    private val focusRequester: FocusRequester,
    private val download: Download?,
    private val entry: WatchEntry?,
    private val onDownload: () -> Unit,
    private val onRemove: () -> Unit,
    private val onDelete: () -> Unit,
    private val onWatch: () -> Unit,
    private val changed: Int,
    private val changed1: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * The bare changed1 is the invoke parameter and shadows the stored field. this.changed1 is the
     * captured value.
     */
    override fun invoke(composer: Composer?, changed1: Int) = detailLambda30(this.episode, this.onPlay, this.modifier, this.focusRequester, this.download, this.entry, this.onDownload, this.onRemove, this.onDelete, this.onWatch, this.changed, this.changed1, composer, changed1)
}
