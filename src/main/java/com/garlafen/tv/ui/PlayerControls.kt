/*
 * Helpers that act on an ExoPlayer and on Compose state holders passed in by the caller. They
 * cover listing and choosing audio tracks, retrying after a failure, saving progress on leaving,
 * play and pause, and building a delayed seek target. Each helper writes straight into the holders
 * it is given, so the screen that remembers them recomposes. Most of them call touch, which shows
 * the controls and restarts their idle timer.
 */
package com.garlafen.tv.ui

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import com.garlafen.tv.data.ApiClient
import com.garlafen.tv.data.ProgressSavePayload
import com.garlafen.tv.data.WatchProgress
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** One option per audio track of [tracks]. */
internal fun audioOptions(tracks: Tracks): List<AudioOption> =
    tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
        .flatMap { g -> (0 until g.length).map { g to it } }
        .mapIndexed { n, (g, i) ->
            val f = g.getTrackFormat(i)
            // n counts audio tracks across all audio groups, so the fallback label "Track 3" means
            // the third audio track overall. A format label wins, then the display name of the
            // language tag, then the fallback. detail joins the MIME subtype and channel count,
            // for example "eac3 · 6 ch", and is null when neither is known.
            AudioOption(
                group = g, indexInGroup = i,
                label = f.label ?: f.language?.let { Locale.forLanguageTag(it).displayLanguage }?.ifBlank { null } ?: "Track ${n + 1}",
                detail = listOfNotNull(f.sampleMimeType?.substringAfter('/'), f.channelCount.takeIf { it > 0 }?.let { "$it ch" })
                    .joinToString(" · ").ifEmpty { null },
                selected = g.isTrackSelected(i), supported = g.isTrackSupported(i),
            )
        }

/** Plays [option], or turns audio off with a notice when it can't be decoded; closes the menu. */
internal fun chooseAudio(
    player: ExoPlayer, notice: MutableState<String?>, controlsVisible: MutableState<Boolean>, lastInteraction: MutableLongState,
    audioDisabled: MutableState<Boolean>, audioMenuVisible: MutableState<Boolean>, option: AudioOption,
) {
    // An unsupported option disables the whole audio track type. A supported one re-enables audio,
    // and the override below pins the exact track within its group.
    val params = player.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, !option.supported)
    if (option.supported) {
        params.setOverrideForType(TrackSelectionOverride(option.group.mediaTrackGroup, option.indexInGroup))
    } else {
        notice.value = "This device cannot decode ${option.label}; audio is off."
    }
    // All changes are applied to the player in one assignment, after the override and disabling
    // are both set.
    player.trackSelectionParameters = params.build()
    audioDisabled.value = !option.supported
    audioMenuVisible.value = false
    touch(controlsVisible, lastInteraction)
}

/** Clears the failure and prepares the stream again. */
internal fun retry(player: ExoPlayer, failure: MutableState<String?>, buffering: MutableState<Boolean>, streamRetries: MutableIntState) {
    // Resetting the retry count gives the next errors a fresh set of automatic retries before the
    // failure box returns.
    failure.value = null
    buffering.value = true
    streamRetries.intValue = 0
    player.prepare()
    player.play()
}

/**
 * This scope is not tied to any composition. SupervisorJob keeps one failed save from cancelling
 * the others, and saves can finish after the player screen is gone.
 */
private val saveScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/** Saves the position locally and on the server, then leaves. */
internal fun leave(player: ExoPlayer, context: Context, mediaId: String, api: ApiClient, onBack: () -> Unit) {
    // Positions become seconds as Doubles, so 125500 ms gives 125.5. Duration is null while
    // unknown or zero, since those values are not positive.
    val position = player.currentPosition / 1000.0
    val duration = player.duration.takeIf { it > 0 }?.div(1000.0)
    player.pause()
    // Below MIN_TRACKED_SECONDS nothing is saved at all. Server errors are swallowed by
    // runCatching.
    if (position >= WatchProgress.MIN_TRACKED_SECONDS) {
        WatchProgress.saveAsync(context, mediaId, position, duration)
        saveScope.launch { runCatching { api.saveProgress(ProgressSavePayload(mediaId, position, duration)) } }
    }
    // Leaving does not wait for either save.
    onBack()
}

/** Plays or pauses, flashing the action glyph. */
internal fun togglePlay(player: ExoPlayer, showActionGlyph: MutableState<Boolean>, controlsVisible: MutableState<Boolean>, lastInteraction: MutableLongState) {
    // After the end, playWhenReady can still be true, so an ended player counts as stopped.
    // Pressing play then restarts from 0 instead of pausing.
    if (player.playWhenReady && player.playbackState != Player.STATE_ENDED) {
        player.pause()
    } else {
        if (player.playbackState == Player.STATE_ENDED) player.seekTo(0)
        player.play()
    }
    showActionGlyph.value = true
    touch(controlsVisible, lastInteraction)
}

/** Shows the controls and notes the time; they hide after a few idle seconds while playing. */
internal fun touch(controlsVisible: MutableState<Boolean>, lastInteraction: MutableLongState) {
    controlsVisible.value = true
    lastInteraction.longValue = SystemClock.uptimeMillis()
}

/** Moves the pending seek target by [deltaMs] (clamped when indexed), or notes the refusal. */
internal fun seekBy(
    player: ExoPlayer, seekTargetMs: MutableState<Long?>, indexed: MutableState<Boolean>, seekable: MutableState<Boolean>,
    seekRefused: MutableState<Boolean>, controlsVisible: MutableState<Boolean>, lastInteraction: MutableLongState, deltaMs: Long,
) {
    // The controls show even when seeking is refused, so the refusal text becomes visible.
    touch(controlsVisible, lastInteraction)
    seekRefused.value = !seekable.value
    if (!seekable.value) return
    // Presses add to the pending target, not the live position. From 60000 ms, two +10000 presses
    // give 80000. The result is never below 0.
    val target = ((seekTargetMs.value ?: player.currentPosition) + deltaMs).coerceAtLeast(0)
    // When indexed, the target is capped at the duration; without an index the duration is unknown
    // and only the 0 floor applies.
    seekTargetMs.value = if (indexed.value) target.coerceAtMost(player.duration) else target
}

/**
 * These accessors only read or write a holder's value and have no other effect.
 */
internal fun readIsPlaying(s: MutableState<Boolean>) = s.value
internal fun writeIsPlaying(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun writeBuffering(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun readControlsVisible(s: MutableState<Boolean>) = s.value
internal fun writeControlsVisible(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun writeStreamRetries(s: MutableIntState, v: Int) { s.intValue = v }
internal fun writeSeekable(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun readAudio(s: MutableState<List<AudioOption>>) = s.value
internal fun writeAudio(s: MutableState<List<AudioOption>>, v: List<AudioOption>) { s.value = v }
internal fun readAudioCursor(s: MutableIntState) = s.intValue
internal fun writeAudioCursor(s: MutableIntState, v: Int) { s.intValue = v }
internal fun readAudioDisabled(s: MutableState<Boolean>) = s.value
internal fun readAutoAudioTried(s: MutableState<Boolean>) = s.value
internal fun writeAutoAudioTried(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun writeNotice(s: MutableState<String?>, v: String?) { s.value = v }
internal fun writePendingError(s: MutableState<PlaybackException?>, v: PlaybackException?) { s.value = v }
internal fun readAudioMenuVisible(s: MutableState<Boolean>) = s.value
internal fun writeAudioMenuVisible(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun readFailure(s: MutableState<String?>) = s.value
