package com.garlafen.tv.ui

import androidx.media3.common.Tracks

/** One audio track choice within a track group. */
data class AudioOption(
    val group: Tracks.Group,
    val indexInGroup: Int,
    val label: String,
    val detail: String?,
    val selected: Boolean,
    val supported: Boolean,
)
