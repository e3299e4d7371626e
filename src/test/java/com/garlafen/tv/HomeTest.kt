/*
 * AppTest gives UI tests a MainActivity rule, a StubServer, Prefs and text helpers, and cleans up
 * after each test. HomeTest first checks the home list functions on three hand-made items. It then
 * drives the UI through rows, spotlight, search, categories, sync and a failed reload.
 */
package com.garlafen.tv

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.requestFocus
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garlafen.tv.data.MediaItem
import com.garlafen.tv.data.Prefs
import com.garlafen.tv.data.WatchEntry
import com.garlafen.tv.data.WatchProgress
import com.garlafen.tv.ui.categoryOptions
import com.garlafen.tv.ui.components.SortMode
import com.garlafen.tv.ui.continueItems
import com.garlafen.tv.ui.finishedCounts
import com.garlafen.tv.ui.recommendedItems
import com.garlafen.tv.ui.resumeTimes
import com.garlafen.tv.ui.searchItems
import com.garlafen.tv.ui.sortItems
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    /**
     * JUnit makes a new instance per test, so each test gets a fresh activity and server.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    val stub = StubServer()
    /**
     * A getter, so each use builds Prefs on the current activity, which matters after a recreate.
     */
    val prefs get() = Prefs(rule.activity)

    @After fun tearDown() {
        stub.close()
        // Sign-in and PIN are cleared so no test starts signed in or locked.
        runBlocking { prefs.clear(); prefs.savePin(null) }
    }

    /**
     * Substring, case-insensitive match on text or description, so "Watching" also counts
     * "Continue watching".
     */
    fun count(t: String) = rule.onAllNodes(hasText(t, true) or hasContentDescription(t, true)).fetchSemanticsNodes().size
    fun waitFor(text: String) = rule.waitUntil(15_000) { count(text) > 0 }
    /**
     * Exact text on a clickable node; fails if none or several match.
     */
    fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()
    fun input(text: String) = rule.onNode(hasSetTextAction()).performTextInput(text)

    /**
     * Seeds one 720-second entry at pos before sign-in, e.g. 700 makes it nearly done and 300
     * resumable.
     */
    fun start(media: String, file: String, pos: Double) = runBlocking {
        WatchProgress.clearAll(rule.activity)
        WatchProgress.remember(rule.activity, WatchEntry(id = file, mediaId = media, title = media, durationSeconds = 720.0))
        WatchProgress.save(rule.activity, file, pos)
        signIn(rule.activity, stub.url)
    }
}

class HomeTest : AppTest() {
    @Test fun rules() {
        val a = MediaItem("a", "Beta", year = 2020, industry = "Korean", addedAt = 2)
        val b = MediaItem("b", "alpha", year = 2022, genres = listOf("Action"), addedAt = 1)
        val c = MediaItem("c", "Gamma", industry = "Korean", addedAt = 3)
        val all = listOf(a, b, c)
        // Expected per mode in entry order: c, a, b, which fits newest addedAt first, then b, a, c
        // twice, which fits case-insensitive title order and year descending with no year last.
        assertEquals(listOf(listOf(c, a, b), listOf(b, a, c), listOf(b, a, c)), SortMode.entries.map { sortItems(all, it) })
        val n = categoryOptions(all).associate { it.id to it.count }
        // Korean counts a and c, International counts b, and War is listed with 0 rather than
        // missing.
        assertEquals(listOf(3, 2, 1, 1, 0), listOf("all", "Korean", "International", "Action", "War").map { n[it] })
        // The query is trimmed and case is ignored: " ALP" finds "alpha".
        assertEquals(listOf(b), searchItems(all, " ALP"))
        // Having seen a leaves c, which shares the Korean industry, and drops b.
        assertEquals(listOf(c), recommendedItems(all, setOf("a")))
        val entries = listOf(100.0, 200.0, 990.0).mapIndexed { i, pos ->
            WatchEntry("$i", mediaId = all[i].id, title = "t", positionSeconds = pos, durationSeconds = 1e3, updatedAt = i.toLong())
        }
        // 990 of 1000 is finished, so c is left out. b's entry is newer (updatedAt 1 against 0),
        // so b comes first.
        assertEquals(listOf(b, a), continueItems(all, resumeTimes(entries)))
        assertEquals(mapOf("c" to 1), finishedCounts(entries))
    }

    @Test fun rowsSpotlightSearchAndCategories() {
        start("s1", "s1e1", 700.0)
        waitFor("Recommended")
        // s1e1 at 700 of 720 s is finished, so focusing the card should show one watched episode.
        rule.onAllNodes(hasContentDescription("Signal Below"))[0].requestFocus()
        waitFor("1 watched")
        click("Movies")
        input("harbor")
        waitFor("The Last Harbor")
        assertEquals(0, count("Sky Lantern"))
        click("Categories")
        click("Korean")
        // Korean hides Signal Below; War then empties the list.
        rule.waitUntil(5_000) { count("Signal Below") == 0 }
        click("War")
        waitFor("No results")
    }

    @Test fun syncThenWatchingPlays() {
        start("m2", "m2-f", 300.0)
        waitFor("Continue watching")
        click("Settings")
        click("Sync")
        // Sync is expected to push the 300-second position to the server.
        rule.waitUntil(15_000) { stub.get("/api/progress/m2-f").contains("300") }
        click("Watching")
        click("m2")
        // Both counts reach zero only once the home screen is gone, since "Watching" also matches
        // "Continue watching".
        rule.waitUntil(15_000) { count("Recently added") + count("Watching") == 0 }
    }

    @Test fun failedReloadOnResume() {
        start("m1", "m1-f", 100.0)
        waitFor("Continue watching")
        stub.close()
        // Going to STARTED and back to RESUMED triggers a reload with the server already closed;
        // the error shown is expected to contain "Downloads.".
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitFor("Downloads.")
        click("Retry")
    }
}
