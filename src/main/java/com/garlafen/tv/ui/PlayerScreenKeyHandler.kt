/*
 * Turns each key-down into reads and writes of Compose state shared with the player screen,
 * delegating the actual work to helpers such as seekBy, togglePlay, chooseAudio, retry and leave.
 * The checks run in a fixed order: audio menu first, then failure, then normal playback keys. The
 * returned Boolean tells Compose whether the key was consumed; false lets the event travel on to
 * other handlers.
 */
package com.garlafen.tv.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer
import com.garlafen.tv.data.ApiClient

/**
 * The player's root D-pad/keyboard handler. While the audio menu is open it takes every
 * key; while a failure is shown only retry and leave are offered; otherwise the keys
 * control playback, seeking, the audio menu and the on-screen controls.
 */
internal class PlayerScreenKeyHandler(
    private val player: ExoPlayer,
    private val audioChoosable: Boolean,
    private val audioMenuVisible: MutableState<Boolean>,
    private val audioCursor: MutableIntState,
    private val audio: MutableState<List<AudioOption>>,
    private val notice: MutableState<String?>,
    private val controlsVisible: MutableState<Boolean>,
    private val lastInteraction: MutableLongState,
    private val audioDisabled: MutableState<Boolean>,
    private val failure: MutableState<String?>,
    private val buffering: MutableState<Boolean>,
    private val streamRetries: MutableIntState,
    private val context: Context,
    private val mediaId: String,
    private val api: ApiClient,
    private val onBack: () -> Unit,
    private val showActionGlyph: MutableState<Boolean>,
    private val seekTargetMs: MutableState<Long?>,
    private val indexed: MutableState<Boolean>,
    private val seekable: MutableState<Boolean>,
    private val seekRefused: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Key-up and other event types return false, so each press acts once and releases pass
        // through untouched.
        if (keyEvent.type != KeyEventType.KeyDown) return false
        // With the audio menu open the menu keeps D-pad + Back; transport keys don't leak.
        if (readAudioMenuVisible(audioMenuVisible)) {
            when (keyEvent.key) {
                // The cursor clamps at zero, so pressing Up on the first option leaves it at 0.
                Key.DirectionUp -> writeAudioCursor(audioCursor, (readAudioCursor(audioCursor) - 1).coerceAtLeast(0))
                // The cursor clamps at the last index, so with three options it stops at 2.
                Key.DirectionDown ->
                    writeAudioCursor(audioCursor, (readAudioCursor(audioCursor) + 1).coerceAtMost(readAudio(audio).lastIndex))
                // getOrNull makes Enter do nothing when the cursor lies outside the current list.
                Key.DirectionCenter, Key.Enter ->
                    readAudio(audio).getOrNull(readAudioCursor(audioCursor))?.let {
                        chooseAudio(player, notice, controlsVisible, lastInteraction, audioDisabled, audioMenuVisible, it)
                    }
                // Left closes the menu just as Back does.
                Key.Back, Key.Escape, Key.Menu, Key.DirectionLeft -> writeAudioMenuVisible(audioMenuVisible, false)
                else -> Unit
            }
            // Every key is reported as consumed, including ones the menu ignores, so none reach
            // the playback branch below.
            return true
        }
        // This check runs after the menu check, so an open menu still owns the keys while a
        // failure is shown.
        if (readFailure(failure) != null) {
            when (keyEvent.key) {
                Key.DirectionCenter, Key.Enter, Key.MediaPlay, Key.MediaPlayPause -> retry(player, failure, buffering, streamRetries)
                Key.Back, Key.Escape -> leave(player, context, mediaId, api, onBack)
                else -> Unit
            }
            // All other keys are swallowed, so seeking and toggling cannot act on a failed player.
            return true
        }
        return when (keyEvent.key) {
            Key.DirectionCenter, Key.Enter, Key.Spacebar, Key.MediaPlayPause -> {
                togglePlay(player, showActionGlyph, controlsVisible, lastInteraction); true
            }
            // The dedicated play and pause keys drive the player directly, and touch only
            // refreshes the controls' visibility and timer state.
            Key.MediaPlay -> { player.play(); touch(controlsVisible, lastInteraction); true }
            Key.MediaPause -> { player.pause(); touch(controlsVisible, lastInteraction); true }
            // Left and Right step by 10 s, while rewind and fast-forward step by 30 s. seekBy
            // receives a signed offset in ms, so -10_000 moves back ten seconds.
            Key.DirectionLeft -> { seekBy(player, seekTargetMs, indexed, seekable, seekRefused, controlsVisible, lastInteraction, -10_000L); true }
            Key.DirectionRight -> { seekBy(player, seekTargetMs, indexed, seekable, seekRefused, controlsVisible, lastInteraction, 10_000L); true }
            Key.MediaRewind -> { seekBy(player, seekTargetMs, indexed, seekable, seekRefused, controlsVisible, lastInteraction, -30_000L); true }
            Key.MediaFastForward -> { seekBy(player, seekTargetMs, indexed, seekable, seekRefused, controlsVisible, lastInteraction, 30_000L); true }
            Key.Menu, Key.Info, Key.M -> {
                // When no audio choice is offered, returning false lets the key fall through to
                // other handlers.
                if (audioChoosable) {
                    writeAudioMenuVisible(audioMenuVisible, true); touch(controlsVisible, lastInteraction); true
                } else false
            }
            Key.DirectionUp -> {
                if (audioChoosable) {
                    // The menu opens on the currently selected track. When none is selected,
                    // indexOfFirst returns -1, which is clamped to 0.
                    writeAudioCursor(audioCursor, readAudio(audio).indexOfFirst { it.selected }.coerceAtLeast(0))
                    writeAudioMenuVisible(audioMenuVisible, true)
                }
                // Up is consumed even when audio cannot be chosen, and it still refreshes the
                // controls.
                touch(controlsVisible, lastInteraction); true
            }
            Key.DirectionDown -> {
                // Hides the controls when shown; otherwise the key is not consumed.
                if (readControlsVisible(controlsVisible)) { writeControlsVisible(controlsVisible, false); true } else false
            }
            Key.Back, Key.Escape -> {
                // While playing with the controls shown, hide them; otherwise leave playback.
                if (readControlsVisible(controlsVisible) && readIsPlaying(isPlaying)) {
                    writeControlsVisible(controlsVisible, false)
                } else {
                    leave(player, context, mediaId, api, onBack)
                }
                // Back and Escape are always consumed here, either by hiding the controls or by
                // leaving playback.
                true
            }
            else -> false
        }
    }
}
