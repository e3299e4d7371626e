package com.garlafen.tv.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import com.garlafen.tv.data.WatchProgress

/**
 * Player events: playing and buffering state, progress save when playback ends,
 * seekability from the timeline, the audio track list and player errors.
 */
class PlayerListener(
    private val isPlaying: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val context: Context,
    private val mediaId: String,
    private val buffering: MutableState<Boolean>,
    private val controlsVisible: MutableState<Boolean>,
    private val streamRetries: MutableIntState,
    private val seekable: MutableState<Boolean>,
    private val audio: MutableState<List<AudioOption>>,
    private val audioCursor: MutableIntState,
    private val audioDisabled: MutableState<Boolean>,
    private val autoAudioTried: MutableState<Boolean>,
    private val notice: MutableState<String?>,
    private val pendingError: MutableState<PlaybackException?>,
) : Player.Listener {
    override fun onIsPlayingChanged(value: Boolean) { writeIsPlaying(isPlaying, value) }

    override fun onPlaybackStateChanged(state: Int) {
        // Written on every state change, so buffering clears on READY, ENDED and IDLE alike.
        writeBuffering(buffering, state == Player.STATE_BUFFERING)
        if (state == Player.STATE_ENDED) {
            writeControlsVisible(controlsVisible, true) // show the controls when playback ends
            // Save the full duration as both position and total.
            player.duration.takeIf { it > 0 }?.let {
                val secs = it / 1000.0
                WatchProgress.saveAsync(context, mediaId, secs, secs)
            }
        }
        if (state == Player.STATE_READY) writeStreamRetries(streamRetries, 0) // playback recovered, reset retries
    }

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        // With an empty timeline the window index has nothing to resolve, so the previous seekable
        // value is kept.
        if (timeline.isEmpty) return
        val window = timeline.getWindow(player.currentMediaItemIndex, Timeline.Window())
        writeSeekable(seekable, window.isSeekable) // reflect the player's real window straight away
    }

    override fun onTracksChanged(tracks: Tracks) {
        val options = audioOptions(tracks)
        writeAudio(audio, options)
        val selected = options.indexOfFirst { it.selected }
        // When no track is selected, the cursor keeps its previous position.
        if (selected >= 0) writeAudioCursor(audioCursor, selected)
        // When the selected audio track cannot be decoded, switch to the first one that can.
        val playable = options.any { it.selected && it.supported }
        // Skipped when audio is disabled or a switch was already attempted, so an unplayable
        // fallback cannot trigger repeated overrides.
        if (!playable && !readAudioDisabled(audioDisabled) && !readAutoAudioTried(autoAudioTried)) {
            options.firstOrNull { it.supported }?.let {
                writeAutoAudioTried(autoAudioTried, true) // only attempted once
                player.trackSelectionParameters = player.trackSelectionParameters
                    .buildUpon()
                    .setOverrideForType(TrackSelectionOverride(it.group.mediaTrackGroup, it.indexInGroup))
                    .build()
                writeNotice(notice, "Switched to ${it.label} — this device cannot decode the file's first soundtrack.")
            }
        }
    }

    /**
     * The error is only stored here; nothing is shown or retried from this method.
     */
    override fun onPlayerError(error: PlaybackException) { writePendingError(pendingError, error) }
}
