/*
 * Shares the player on screen and what it plays with the heartbeat. PlaybackTelemetry listens to a
 * player and writes a NowPlaying into ActivePlayback's flow on each batch of player events. attach
 * publishes at once and detach clears the value to null. The heartbeat reads both the flow and the
 * current player.
 */
package com.garlafen.tv.data

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** What plays now. */
data class NowPlaying(val mediaId: String, val title: String, val playing: Boolean)

/** The player on screen, and what it plays, for the heartbeat. */
object ActivePlayback {
    /**
     * Writable only inside this module; other code reads it through state.
     */
    internal val mutableState = MutableStateFlow<NowPlaying?>(null)
    val state: StateFlow<NowPlaying?> = mutableState
    var current: ExoPlayer? = null
}

/** Publishes a player's state to [ActivePlayback]. */
class PlaybackTelemetry {
    private val listener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) = publish(player)
    }

    private fun publish(player: Player) {
        // With no media item loaded, nothing is published and the last value stays.
        val item = player.currentMediaItem ?: return
        ActivePlayback.mutableState.value =
            NowPlaying(item.mediaId, player.mediaMetadata.title?.toString().orEmpty(), player.isPlaying)
    }

    fun attach(player: ExoPlayer) {
        player.addListener(listener)
        publish(player)
    }

    fun detach(player: ExoPlayer) {
        player.removeListener(listener)
        // After this, the heartbeat reports that nothing is playing.
        ActivePlayback.mutableState.value = null
    }
}
