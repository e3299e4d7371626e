/*
 * Drives the player through the app UI and also calls its parts directly: resuming from saved
 * progress, seeking, pausing and leaving; failing once the stub server stops; picking audio
 * tracks; and handling keys. Each small helper wraps state or key events so the calls stay short.
 * `advance` runs the main looper and the Compose clock together until a condition holds. Tests
 * that build their own ExoPlayer release it at the end.
 */
package com.garlafen.tv

import android.os.Looper
import android.view.KeyEvent.*
import androidx.compose.runtime.*
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.test.*
import androidx.media3.common.*
import androidx.media3.exoplayer.ExoPlayer
import com.garlafen.tv.data.*
import com.garlafen.tv.ui.*
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PlayerTest : AppTest() {
    private val api get() = ApiClient(Credentials(stub.url, "test-key"))
    private fun <T> s(value: T) = mutableStateOf(value)
    private fun down(code: Int) = KeyEvent(android.view.KeyEvent(ACTION_DOWN, code))
    private fun press(code: Int) = rule.onRoot().performKeyPress(down(code))
    /**
     * The `!!` makes the test throw at once if no playback is active.
     */
    private fun player() = ActivePlayback.current!!

    /**
     * Polls up to 1500 times. Each pass moves the looper and the Compose clock 100 ms, which is
     * 150 s of test time in all. It also sleeps 20 ms of real time so the stub server and the
     * player's loading threads can make progress.
     */
    private fun advance(until: () -> Boolean) {
        repeat(1500) {
            if (until()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.mainClock.advanceTimeBy(100)
            Thread.sleep(20)
        }
        fail("timed out")
    }

    @Test fun resumesSeeksAndSavesOnLeave() {
        // Stores 30 s out of 720 s on the server, so the next line's check expects playback to
        // resume at 30,000 ms or later.
        runBlocking { api.saveProgress(ProgressSavePayload("m1-f", 30.0, 720.0)) }
        open("The Last Harbor")
        click("Play")
        advance { ActivePlayback.current?.run { duration > 0 && bufferedPosition > 30_000 && currentPosition >= 30_000 } == true }
        // Waits until the server's device list reports this title as playing.
        advance { stub.get("/api/devices").contains("\"mediaId\": \"m1-f\", \"title\": \"The Last Harbor\"") }
        val clamped = s<Long?>(null)
        // Asks to seek 9,000,000 ms forward, far past the end. The test expects the target to be
        // clamped to 720,000 ms, the 720 s duration.
        seekBy(player(), clamped, s(true), s(true), s(false), s(false), mutableLongStateOf(0), 9_000_000)
        assertEquals(720_000L, clamped.value)
        press(KEYCODE_DPAD_CENTER)
        assertFalse(player().playWhenReady)
        rule.onNodeWithContentDescription("Pause").assertExists()
        // Two right presses are expected to move 10 s each: 2 × 10,000 = 20,000 ms.
        val target = player().currentPosition + 20_000
        repeat(2) { press(KEYCODE_DPAD_RIGHT) }
        waitFor("→ ")
        advance { player().currentPosition == target }
        // Down is expected to hide the overlay, so the title text is no longer shown.
        press(KEYCODE_DPAD_DOWN)
        assertEquals(0, count("The Last Harbor"))
        press(KEYCODE_BACK)
        waitFor("A retired diver")
        // After leaving, the device's mediaId goes back to null and the progress is saved in
        // seconds. For example, a target of 45,000 ms is stored as 45.0.
        advance { stub.get("/api/devices").contains("\"mediaId\": null") && stub.get("/api/progress/m1-f").contains("${target / 1000.0}") }
        advance { runBlocking { WatchProgress.position(rule.activity, "m1-f") } == target / 1000.0 }
        // `single()` also proves that exactly one title is in the watching list.
        assertEquals("The Last Harbor", runBlocking { WatchProgress.watchingFlow(rule.activity).first() }.single().title)
    }

    /**
     * The stub is closed only after the detail page has loaded, so the failure comes from starting
     * playback and then from reloading the detail page.
     */
    @Test fun serverGoneFailsPlaybackThenDetail() {
        open("Sky Lantern")
        waitFor("Play")
        stub.close()
        click("Play")
        advance { count("Playback failed") > 0 }
        press(KEYCODE_BACK)
        waitFor("Failed to connect")
    }

    @Test fun audioSwitchesOnceThenChoiceTurnsItOff() {
        val player = ExoPlayer.Builder(rule.activity).build()
        fun format(lang: String) = Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AC3).setLanguage(lang).setChannelCount(6).build()
        // Both tracks are 6-channel AC3. English is selected but flagged as an unsupported
        // subtype; French is handled and not selected.
        val tracks = Tracks(listOf(Tracks.Group(TrackGroup(format("en"), format("fr")), false,
            intArrayOf(C.FORMAT_UNSUPPORTED_SUBTYPE, C.FORMAT_HANDLED), booleanArrayOf(true, false))))
        val audio = s(emptyList<AudioOption>()); val notice = s<String?>(null); val off = s(false); val menu = s(true)
        val listener = PlayerListener(s(false), player, rule.activity, "x", s(false), s(false), mutableIntStateOf(0), s(false),
            audio, mutableIntStateOf(0), off, s(false), notice, s(null))
        listener.onTracksChanged(tracks)
        // Expected labels are English, French and the first option's detail, "ac3 · 6 ch".
        assertEquals(listOf("English", "French", "ac3 · 6 ch"), audio.value.map { it.label } + audio.value[0].detail)
        assertTrue(notice.value!!.startsWith("Switched to French"))
        assertEquals(1, player.trackSelectionParameters.overrides.size)
        notice.value = null
        // The same tracks a second time must not switch again or post another notice.
        listener.onTracksChanged(tracks)
        assertNull(notice.value)
        // Choosing the unsupported English option turns audio off and closes the menu.
        chooseAudio(player, notice, s(false), mutableLongStateOf(0), off, menu, audio.value[0])
        assertTrue(off.value && !menu.value && notice.value!!.endsWith("audio is off."))
        player.release()
    }

    @Test fun keyHandlerBranches() {
        val player = ExoPlayer.Builder(rule.activity).build()
        val menu = s(true); val failure = s<String?>(null); val controls = s(true)
        val seekable = s(false); val target = s<Long?>(null); val refused = s(false)
        var left = 0
        val keys = PlayerScreenKeyHandler(
            player, false, menu, mutableIntStateOf(0), s(emptyList()), s(null), controls, mutableLongStateOf(0), s(false), failure,
            s(false), mutableIntStateOf(0), rule.activity, "x", api, { left++ }, s(false), target, s(false), seekable, refused, s(false),
        )
        // Sends every code in order and returns only the last key's result.
        fun key(vararg codes: Int) = codes.map { keys(down(it)) }.last()
        // With the menu open, right is consumed but sets no seek target.
        assertTrue(key(KEYCODE_DPAD_RIGHT) && target.value == null)
        key(KEYCODE_BACK)
        assertFalse(menu.value)
        failure.value = "failed"
        // After back and then center, the leave callback has run once and the failure is cleared.
        key(KEYCODE_BACK, KEYCODE_DPAD_CENTER)
        assertEquals(1 to null, left to failure.value)
        // While seeking is not allowed, right is refused.
        key(KEYCODE_DPAD_RIGHT)
        assertTrue(refused.value && target.value == null)
        seekable.value = true
        // A left seek from 0 stops at 0.
        key(KEYCODE_DPAD_LEFT)
        assertEquals(0L, target.value)
        key(KEYCODE_MEDIA_FAST_FORWARD, KEYCODE_DPAD_RIGHT)
        assertEquals(40_000L to false, target.value to refused.value)
        // The first down is consumed and hides the controls; the second down is not consumed.
        assertTrue(key(KEYCODE_DPAD_DOWN) && !controls.value && !key(KEYCODE_DPAD_DOWN))
        key(KEYCODE_BACK)
        assertEquals(2, left)
        player.release()
    }
}
