/*
 * Plays one media id full screen with ExoPlayer, reading through the download cache, with key
 * handling, an auto-hiding overlay, an audio menu and error handling. State lives in holders
 * remembered here and handed to PlayerListener and PlayerScreenKeyHandler. Effects keyed on those
 * values then act: a pending seek runs after presses stop, errors are retried before a failure is
 * shown, and short-lived flags fall back after a delay. A half-second loop starts playback at the
 * resume point, drives the overlay and saves progress locally.
 */
package com.garlafen.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.garlafen.tv.data.ActivePlayback
import com.garlafen.tv.data.ApiClient
import com.garlafen.tv.data.PlaybackTelemetry
import com.garlafen.tv.data.WatchProgress
import com.garlafen.tv.data.downloadCacheReader
import com.garlafen.tv.ui.components.KIcons
import com.garlafen.tv.ui.theme.K
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Automatic retries of a playback error before it is shown. */
private const val MAX_STREAM_RETRIES = 3

/** Plays one file, streamed through the download cache, with D-pad controls. */
@Composable
fun PlayerScreen(api: ApiClient, mediaId: String, title: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val view = LocalView.current
    // One player per mediaId. The cache key is the media id, so downloaded or cached bytes are
    // found by id whatever the stream URL is.
    val player = remember(mediaId) {
        ExoPlayer.Builder(context).build().apply {
            val item = MediaItem.Builder().setUri(api.streamUrl(mediaId)).setMediaId(mediaId)
                .setMediaMetadata(MediaMetadata.Builder().setTitle(title).build()).build()
            val cached = downloadCacheReader(context, DefaultHttpDataSource.Factory(), cacheKey = mediaId)
            setMediaSource(ProgressiveMediaSource.Factory(cached).createMediaSource(item))
        }
    }
    val isPlaying = state(false)
    val buffering = state(true)
    val controlsVisible = state(true)
    val streamRetries = remember { mutableIntStateOf(0) }
    val seekable = state(false)
    val indexed = state(false)
    val audio = state(emptyList<AudioOption>())
    val audioCursor = remember { mutableIntStateOf(0) }
    val audioDisabled = state(false)
    val autoAudioTried = state(false)
    val audioMenuVisible = state(false)
    val notice = state<String?>(null)
    val pendingError = state<PlaybackException?>(null)
    val failure = state<String?>(null)
    val lastInteraction = remember { mutableLongStateOf(0L) }
    val showActionGlyph = state(false)
    val seekTargetMs = state<Long?>(null)
    val seekRefused = state(false)
    val frame = remember { mutableIntStateOf(0) }
    val focus = remember { FocusRequester() }

    // Publishes this player as ActivePlayback.current. PlayerReleaseEffect(player) is the effect's
    // disposal.
    DisposableEffect(player) {
        ActivePlayback.current = player
        PlayerReleaseEffect(player)
    }
    DisposableEffect(player) {
        val telemetry = PlaybackTelemetry()
        telemetry.attach(player)
        PlaybackDetachDisposable(telemetry, player)
    }
    // The listener gets the same holders the overlay and key handler read, so player events show
    // up in the UI on the next recomposition.
    DisposableEffect(player) {
        val listener = PlayerListener(
            isPlaying, player, context, mediaId, buffering, controlsVisible, streamRetries, seekable,
            audio, audioCursor, audioDisabled, autoAudioTried, notice, pendingError,
        )
        player.addListener(listener)
        PlayerListenerEffect(player, listener)
    }
    // The screen stays on for as long as the player is composed.
    DisposableEffect(view) {
        view.keepScreenOn = true
        ScreenKeepOnDisposable(view)
    }
    // A positive local position wins. Otherwise the server position is used unless it counts as
    // finished, and any failure or missing value gives 0. Example: local 0 and server at 300 s of
    // 3600 s seeks to 300000 ms.
    LaunchedEffect(player) {
        val local = WatchProgress.position(context, mediaId)
        val start = if (local > 0) local else runCatching { api.progress(mediaId) }.getOrNull()
            ?.takeUnless { WatchProgress.isFinished(it.positionSeconds, it.durationSeconds) }?.positionSeconds ?: 0.0
        // The player is touched on its own (main) thread only.
        withContext(Dispatchers.Main) {
            player.seekTo((start * 1000).toLong())
            player.prepare()
            player.play()
            // Runs until the effect is cancelled, when the player changes or the screen leaves.
            // indexed turns true once the duration is known.
            while (true) {
                indexed.value = player.duration != C.TIME_UNSET
                // Every five seconds while playing.
                if (++frame.intValue % 10 == 0 && player.isPlaying) {
                    WatchProgress.saveAsync(context, mediaId, player.currentPosition / 1000.0, player.duration.takeIf { it > 0 }?.div(1000.0))
                }
                delay(500)
            }
        }
    }
    // Each new error waits one second and prepares again, up to MAX_STREAM_RETRIES times; the next
    // error after that becomes the failure message. Clearing pendingError reruns this effect,
    // which then returns at once.
    LaunchedEffect(pendingError.value) {
        val error = pendingError.value ?: return@LaunchedEffect
        if (streamRetries.intValue < MAX_STREAM_RETRIES) {
            streamRetries.intValue++
            delay(1000)
            player.prepare()
        } else {
            failure.value = "Playback failed: ${error.message}"
        }
        pendingError.value = null
    }
    // A new target restarts this effect and cancels the earlier delay, so the seek happens 800 ms
    // after the last press, to the accumulated target.
    LaunchedEffect(seekTargetMs.value) {
        val target = seekTargetMs.value ?: return@LaunchedEffect
        delay(800)
        player.seekTo(target)
        seekTargetMs.value = null
    }
    // Keyed on lastInteraction too, so every touch restarts the five-second countdown. While
    // paused, nothing hides the controls.
    LaunchedEffect(controlsVisible.value, lastInteraction.longValue, isPlaying.value) {
        if (controlsVisible.value && isPlaying.value) {
            delay(5000)
            controlsVisible.value = false
        }
    }
    // The play glyph clears after 700 ms, a seek refusal after 3 s and a notice after 6 s.
    ResetAfter(showActionGlyph, false, 700)
    ResetAfter(seekRefused, false, 3000)
    ResetAfter(notice, null, 6000)
    // Focus must be on the box for its onPreviewKeyEvent to receive remote keys.
    LaunchedEffect(Unit) { focus.requestFocus() }

    // The audio menu is offered only when there is more than one audio track.
    val keys = PlayerScreenKeyHandler(
        player, audio.value.size > 1, audioMenuVisible, audioCursor, audio, notice, controlsVisible, lastInteraction,
        audioDisabled, failure, buffering, streamRetries, context, mediaId, api, onBack, showActionGlyph, seekTargetMs,
        indexed, seekable, seekRefused, isPlaying,
    )
    Box(Modifier.fillMaxSize().background(Color.Black).onPreviewKeyEvent(keys).focusRequester(focus).focusable()) {
        // Once a failure is shown, the spinner hides even if buffering is still true.
        if (buffering.value && failure.value == null) {
            CircularProgressIndicator(Modifier.align(Alignment.Center), color = K.accent)
        }
        if (showActionGlyph.value) {
            // The glyph follows playWhenReady, which togglePlay has already changed, so it shows
            // the new state.
            val (icon, name) = if (player.playWhenReady) Icons.Filled.PlayArrow to "Play" else KIcons.pause to "Pause"
            Icon(icon, name, Modifier.align(Alignment.Center).size(96.dp), tint = K.textPrimary)
        }
        if (controlsVisible.value) {
            // The player's getters are not Compose state. Reading the tick here is what makes the
            // overlay recompose with fresh numbers.
            frame.intValue // position, duration and buffer are read on every tick
            // An unset duration is negative, so it is coerced to 0 before it reaches the overlay.
            PlayerOverlayLambda(
                title, player.currentPosition, player.duration.coerceAtLeast(0), player.bufferedPosition, isPlaying.value, seekTargetMs.value,
                indexed.value, seekable.value, seekRefused.value, 0, 0,
            ).invoke(currentComposer, 0)
        }
        notice.value?.let { Text(it, Modifier.align(Alignment.TopCenter).padding(24.dp), color = K.textPrimary, style = K.body) }
        failure.value?.let {
            Column(Modifier.align(Alignment.Center).background(K.surface).padding(24.dp), Arrangement.spacedBy(8.dp)) {
                Text(it, color = K.textPrimary, style = K.section)
                Text("OK to retry  ·  Back to leave", color = K.textMuted, style = K.body)
            }
        }
        if (audioMenuVisible.value) {
            Column(Modifier.align(Alignment.CenterEnd).padding(K.gutter).width(320.dp).background(K.surface).padding(12.dp)) {
                Text("Audio", color = K.textMuted, style = K.eyebrow)
                // The row at audioCursor is highlighted. Its marks add the detail, a check when
                // selected and a note when unsupported.
                audio.value.forEachIndexed { i, option ->
                    val marks = listOfNotNull(option.detail, "✓".takeIf { option.selected }, "can't play".takeIf { !option.supported })
                    Text(
                        (listOf(option.label) + marks).joinToString("  ·  "),
                        Modifier.fillMaxWidth().background(if (i == audioCursor.intValue) K.surfaceHi else K.surface).padding(8.dp),
                        color = K.textPrimary, style = K.body,
                    )
                }
            }
        }
    }
}

/** Runs the overlay composable with these values. */
internal fun runPlayerOverlay(
    title: String, positionMs: Long, durationMs: Long, bufferedMs: Long, isPlaying: Boolean, seekTargetMs: Long?,
    indexed: Boolean, seekable: Boolean, seekRefused: Boolean, changed: Int, defaults: Int, composer: Composer, flags: Int,
) = invokeComposable(composer, flags) {
    // A bottom gradient panel with the title, a progress bar, a play state icon, the time, any
    // pending seek target and any seek refusal.
    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.align(Alignment.BottomStart).fillMaxWidth()
                .background(Brush.verticalGradient(listOf(K.scrim.copy(alpha = 0f), K.scrim.copy(alpha = 0.85f))))
                .padding(K.gutter),
            Arrangement.spacedBy(10.dp),
        ) {
            Text(title, color = K.textPrimary, style = K.section)
            Box(Modifier.fillMaxWidth().height(4.dp).background(K.textPrimary.copy(alpha = 0.2f))) {
                // A floor of 1 avoids dividing by zero. Example: position 30000 of 120000 fills a
                // quarter of the bar. Both bars are drawn only once the duration is known.
                val total = durationMs.coerceAtLeast(1).toFloat()
                if (indexed) {
                    Box(Modifier.fillMaxHeight().fillMaxWidth((bufferedMs / total).coerceIn(0f, 1f)).background(K.textMuted))
                    Box(Modifier.fillMaxHeight().fillMaxWidth((positionMs / total).coerceIn(0f, 1f)).background(K.accent))
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(if (isPlaying) KIcons.pause else Icons.Filled.PlayArrow, if (isPlaying) "Playing" else "Paused", tint = K.textPrimary)
                // Without an index, the total shows as "--:--".
                Text("${clock(positionMs)} / ${if (indexed) clock(durationMs) else "--:--"}", color = K.textPrimary, style = K.body)
                seekTargetMs?.let { Text("→ ${clock(it)}", color = K.accent, style = K.body) }
                if (seekRefused) Text("This stream can't seek", color = K.textMuted, style = K.body)
            }
        }
    }
}

/** "m:ss", or "h:mm:ss" from an hour. */
internal fun clock(ms: Long): String {
    // 65000 ms gives "1:05"; 3725000 ms gives s = 3725, then "1:02:05".
    val s = ms / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/**
 * remember with no keys, so each holder keeps its value across recompositions of the screen.
 */
@Composable
private fun <T> state(value: T) = remember { mutableStateOf(value) }

/** Puts [state] back to [idle] [ms] after it leaves it. */
@Composable
private fun <T> ResetAfter(state: MutableState<T>, idle: T, ms: Long) = LaunchedEffect(state.value) {
    // Keyed on the value, so any change restarts the timer. Leaving idle starts it, and it writes
    // idle back after ms. For example, seekRefused set true returns to false 3000 ms later.
    if (state.value != idle) {
        delay(ms)
        state.value = idle
    }
}
