package com.garlafen.tv

import android.os.Looper
import android.view.KeyEvent as Native
import androidx.compose.runtime.*
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyPress
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.ext.junit.runners.AndroidJUnit4
import coil.ImageLoader
import com.garlafen.tv.data.*
import com.garlafen.tv.ui.*
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PlayerTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val stub = StubServer()
    private val api = ApiClient(Credentials(stub.url, "test-key"))
    private fun down(code: Int) = KeyEvent(Native(Native.ACTION_DOWN, code))
    private fun player() = ActivePlayback.current

    @After fun tearDown() = stub.close()

    private fun advance(until: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!until()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    @Test fun playsFromServerPositionSeeksAndSavesOnLeave() {
        runBlocking { api.saveProgress(ProgressSavePayload("m1-f", 30.0, 720.0)) }
        rule.setContent {
            var playing by remember { mutableStateOf<Pair<String, String>?>(null) }
            playing?.let { (id, title) -> PlayerScreen(api, id, title) { playing = null } }
                ?: DetailScreen(api, "m1", ImageLoader(rule.activity), { id, title -> playing = id to title }) {}
        }
        rule.waitUntil(15_000) { runCatching { rule.onNodeWithText("Play").performClick() }.isSuccess }
        advance { player()?.isPlaying == true && player()!!.currentPosition >= 30_000 }
        assertEquals(NowPlaying("m1-f", "The Last Harbor", true), ActivePlayback.state.value)
        val clamped = mutableStateOf<Long?>(null)
        seekBy(player()!!, clamped, mutableStateOf(true), mutableStateOf(true), mutableStateOf(false), mutableStateOf(false), mutableLongStateOf(0), 9_000_000)
        assertEquals(720_000L, clamped.value)
        repeat(2) { rule.onRoot().performKeyPress(down(Native.KEYCODE_DPAD_RIGHT)) }
        rule.onNodeWithText("→ 0:5", substring = true).assertExists()
        advance { player()!!.currentPosition >= 50_000 }
        rule.onRoot().performKeyPress(down(Native.KEYCODE_BACK))
        rule.onNodeWithText("The Last Harbor").assertDoesNotExist()
        rule.onRoot().performKeyPress(down(Native.KEYCODE_BACK))
        advance { ActivePlayback.state.value == null && stub.get("/api/progress/m1-f").contains("\"positionSeconds\": 5") }
        advance { runBlocking { WatchProgress.position(rule.activity, "m1-f") } >= 50 }
        assertEquals("m1", runBlocking { WatchProgress.watchingFlow(rule.activity).first() }.single().mediaId)
    }

    @Test fun keyHandlerBranches() {
        val player = ExoPlayer.Builder(rule.activity).build()
        val menu = mutableStateOf(true); val failure = mutableStateOf<String?>(null); val controls = mutableStateOf(true)
        val seekable = mutableStateOf(false); val target = mutableStateOf<Long?>(null); val refused = mutableStateOf(false)
        var left = 0
        val keys = PlayerScreenKeyHandler(
            player, false, menu, mutableIntStateOf(0), mutableStateOf(emptyList()), mutableStateOf(null), controls,
            mutableLongStateOf(0), mutableStateOf(false), failure, mutableStateOf(false), mutableIntStateOf(0), rule.activity,
            "x", api, { left++ }, mutableStateOf(false), target, mutableStateOf(false), seekable, refused, mutableStateOf(false),
        )
        assertTrue(keys(down(Native.KEYCODE_DPAD_RIGHT)) && target.value == null)
        keys(down(Native.KEYCODE_BACK))
        assertFalse(menu.value)
        failure.value = "failed"
        keys(down(Native.KEYCODE_BACK))
        keys(down(Native.KEYCODE_DPAD_CENTER))
        assertEquals(1 to null, left to failure.value)
        keys(down(Native.KEYCODE_DPAD_RIGHT))
        assertTrue(refused.value && target.value == null)
        seekable.value = true
        keys(down(Native.KEYCODE_DPAD_LEFT))
        assertEquals(0L, target.value)
        keys(down(Native.KEYCODE_MEDIA_FAST_FORWARD))
        keys(down(Native.KEYCODE_DPAD_RIGHT))
        assertEquals(40_000L to false, target.value to refused.value)
        assertTrue(keys(down(Native.KEYCODE_DPAD_DOWN)) && !controls.value && !keys(down(Native.KEYCODE_DPAD_DOWN)))
        keys(down(Native.KEYCODE_BACK))
        assertEquals(2, left)
        player.release()
    }
}
