package com.garlafen.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

import com.garlafen.tv.data.ActivePlayback

/** Clears the shared playback handle and releases the ExoPlayer. */
class PlayerReleaseEffect(
    private val player: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        // Clears the shared handle before release, so it never points at an already released
        // player.
        ActivePlayback.current = null
        player.release()
    }
}
