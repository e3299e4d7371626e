/*
 * Wraps one episode row's inputs as a (Composer?, Int) -> Unit value. These inputs are the
 * episode, its download and watch entry, a modifier, a focus requester, five callbacks and two
 * change masks.
 */
package com.garlafen.tv.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.exoplayer.offline.Download
import com.garlafen.tv.data.Episode
import com.garlafen.tv.data.WatchEntry

/**
 * Holds every argument of runEpisodeRow so the same call can run again with a Composer.
 */
internal class EpisodeRowLambda(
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
) : (Composer?, Int) -> Unit {
    /**
     * The fields pass in declaration order, followed by the composer and flags. All five callbacks
     * share the type () -> Unit, so swapping two would still compile, and the order must match
     * runEpisodeRow exactly.
     */
    override fun invoke(composer: Composer?, flags: Int) = runEpisodeRow(episode, onPlay, modifier, focusRequester, download, entry, onDownload, onRemove, onDelete, onWatch, changed, changed1, composer, flags)
}
