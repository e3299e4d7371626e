package com.garlafen.tv

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import coil.ImageLoader
import com.garlafen.tv.data.ApiClient
import com.garlafen.tv.data.Credentials
import com.garlafen.tv.data.WatchEntry
import com.garlafen.tv.data.WatchProgress
import com.garlafen.tv.ui.DetailScreen
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DetailTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val stub = StubServer()
    private val context get() = rule.activity
    private var played = ""

    @After fun tearDown() = stub.close()

    private fun show(id: String) = rule.setContent {
        DetailScreen(ApiClient(Credentials(stub.url, "test-key")), id, ImageLoader(context), { file, _ -> played = file }) {}
    }

    private fun waitFor(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun entry(id: String) = runBlocking { WatchProgress.mapFlow(context).first()[id] }

    @Test fun seriesSwitchesSeasonsMarksRowsAndPlaysAll() {
        show("s1")
        waitFor("First Contact")
        rule.onNodeWithText("Season 2", substring = true).performClick()
        waitFor("Thaw")
        rule.onNodeWithText("First Contact", substring = true).assertDoesNotExist()
        rule.onAllNodesWithContentDescription("Mark watched")[0].performClick()
        rule.waitUntil(5_000) { entry("s1e4")?.finished == true }
        waitFor("1 watched")
        rule.onNodeWithText("Play all").performClick()
        rule.waitUntil(5_000) { played == "s1e5" }
        assertEquals("episode", entry("s1e5")?.type)
        rule.onAllNodesWithContentDescription("Clear progress")[0].performClick()
        rule.waitUntil(5_000) { entry("s1e4") == null }
    }

    @Test fun moviePlaysWithItsMetadata() {
        show("m1")
        waitFor("A retired diver")
        rule.onNodeWithText("Play").performClick()
        rule.waitUntil(5_000) { played == "m1-f" }
        val e = entry("m1-f")!!
        assertEquals(listOf("movie", "m1", "The Last Harbor", 720.0), listOf(e.type, e.mediaId, e.title, e.durationSeconds))
    }

    @Test fun failedLoadShowsItsError() {
        show("missing")
        waitFor("404")
    }

    @Test fun watchRules() = runBlocking {
        WatchProgress.save(context, "a", 14.0, 600.0)
        assertTrue(WatchProgress.flow(context).first().isEmpty())
        WatchProgress.remember(context, WatchEntry("a", mediaId = "m", title = "T", durationSeconds = 600.0))
        WatchProgress.save(context, "a", 300.0)
        WatchProgress.remember(context, WatchEntry("a", mediaId = "m", title = "T2"))
        val e = entry("a")!!
        assertEquals(listOf(300.0, 600.0, "T2", 0.5f, true), listOf(e.positionSeconds, e.durationSeconds, e.title, e.progress, e.resumable))
        assertEquals(300.0, WatchProgress.position(context, "a"), 0.0)
        WatchProgress.save(context, "a", 480.0)
        assertEquals(0.0, WatchProgress.position(context, "a"), 0.0)
        assertEquals(listOf(1f, false), listOf(entry("a")!!.progress, entry("a")!!.resumable))
        assertTrue(WatchProgress.isFinished(2850.0, 3000.0) && WatchProgress.isFinished(480.0, 600.0))
        assertFalse(WatchProgress.isFinished(2849.0, 3000.0) || WatchProgress.isFinished(1e6, null))
        repeat(301) { WatchProgress.save(context, "x$it", 20.0) }
        assertEquals(300, WatchProgress.flow(context).first().size)
    }
}
