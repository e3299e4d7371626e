/*
 * Holds an open helper for AppTest and two tests. The first walks a series detail page through
 * marking, clearing, switching seasons and Play all. The second checks WatchProgress rules
 * directly against storage, with no UI.
 */
package com.garlafen.tv

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import com.garlafen.tv.data.*
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test

/** Signs in afresh and opens a title from the home rows. */
fun AppTest.open(title: String) {
    // Progress is wiped before signing in, so counts such as "1 watched" start from zero.
    runBlocking { WatchProgress.clearAll(rule.activity) }
    signIn(rule.activity, stub.url)
    // Retries the click until a node with that description exists; runCatching turns the
    // missing-node error into another try.
    rule.waitUntil(15_000) { runCatching { rule.onAllNodesWithContentDescription(title)[0].performClick() }.isSuccess }
}

class DetailTest : AppTest() {
    /**
     * Reads one snapshot of the progress map; null means no entry for that id.
     */
    private fun entry(id: String) = runBlocking { WatchProgress.mapFlow(rule.activity).first()[id] }
    private fun mark(action: String) = rule.onAllNodesWithContentDescription(action)[0].performClick()

    @Test fun seriesSeasonsRowsAndPlayAll() {
        open("Signal Below")
        waitFor("First Contact")
        mark("Mark watched")
        waitFor("1 watched")
        mark("Clear progress")
        rule.waitUntil(5_000) { entry("s1e1") == null }
        click("Season 2")
        waitFor("Thaw")
        // Season 2 replaces Season 1's episode list rather than adding to it.
        assertEquals(0, count("First Contact"))
        mark("Mark watched")
        rule.waitUntil(5_000) { entry("s1e4")?.finished == true }
        click("Play all")
        // With s1e4 marked watched, Play all is expected to start s1e5 and record a full entry for
        // it: season 2, title "Echoes".
        rule.waitUntil(15_000) { ActivePlayback.state.value?.mediaId == "s1e5" }
        assertEquals(listOf("episode", "s1", 2, "Echoes"), entry("s1e5")!!.run { listOf(type, mediaId, season, episodeTitle) })
    }

    @Test fun watchRules() = runBlocking {
        val context = rule.activity
        with(WatchProgress) {
            clearAll(context)
            save(context, "a", 14.0, 600.0)
            // A save before remember leaves the list empty.
            assertTrue(flow(context).first().isEmpty())
            remember(context, WatchEntry("a", mediaId = "m", title = "T", durationSeconds = 600.0))
            save(context, "a", 300.0)
            remember(context, WatchEntry("a", mediaId = "m", title = "T2"))
            val e = entry("a")!!
            // remember updates the title to T2 but keeps the saved position and duration: 300 /
            // 600 gives progress 0.5, still resumable.
            assertEquals(listOf(300.0, 600.0, "T2", 0.5f, true), listOf(e.positionSeconds, e.durationSeconds, e.title, e.progress, e.resumable))
            assertEquals(300.0, position(context, "a"), 0.0)
            save(context, "a", 480.0)
            // 480 / 600 is 0.8, which is treated as finished: the resume position becomes 0 and
            // progress becomes 1.
            assertEquals(0.0, position(context, "a"), 0.0)
            assertEquals(listOf(1f, false), entry("a")!!.run { listOf(progress, resumable) })
            // 2850 / 3000 is exactly 0.95 and counts as finished, 2849 does not, and an unknown
            // duration never counts.
            assertTrue(isFinished(2850.0, 3000.0))
            assertFalse(isFinished(2849.0, 3000.0) || isFinished(1e6, null))
            repeat(301) { save(context, "x$it", 20.0) }
            // 301 saves under distinct ids leave 300 entries.
            assertEquals(300, flow(context).first().size)
        }
    }
}
