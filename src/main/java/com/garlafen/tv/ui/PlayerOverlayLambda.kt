package com.garlafen.tv.ui

import androidx.compose.runtime.Composer

/**
 * Captures every argument so invoking it reruns runPlayerOverlay with the same values, plus the
 * composer and flags it is given.
 */
class PlayerOverlayLambda(
    val title: String,
    val positionMs: Long,
    val durationMs: Long,
    val bufferedMs: Long,
    val isPlaying: Boolean,
    val seekTargetMs: Long?,
    val indexed: Boolean,
    val seekable: Boolean,
    val seekRefused: Boolean,
    val changed: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, flags: Int) =
        runPlayerOverlay(title, positionMs, durationMs, bufferedMs, isPlaying, seekTargetMs, indexed, seekable, seekRefused, changed, defaults, composer, flags)
}
