/*
 * Detaches the player from telemetry when the owning Compose effect leaves composition, through
 * its dispose callback.
 */
package com.garlafen.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer
import com.garlafen.tv.data.PlaybackTelemetry

class PlaybackDetachDisposable(
    private val telemetry: PlaybackTelemetry,
    private val player: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() { telemetry.detach(player) }
}
