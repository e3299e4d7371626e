package com.garlafen.tv

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garlafen.tv.data.Prefs
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SetupTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val stub = StubServer()

    @After fun tearDown() {
        stub.close()
        runBlocking { Prefs(rule.activity).clear() }
    }

    private fun waitForText(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** The setup page as a phone on this machine reaches it. */
    private fun setupUrl(): String {
        waitForText("on a phone")
        val shown = rule.onAllNodes(hasText("on a phone", substring = true)).fetchSemanticsNodes()
            .first().config[SemanticsProperties.Text].first().text
        return "http://127.0.0.1:" + Regex(":(\\d+)/").find(shown)!!.groupValues[1] + "/"
    }

    private fun post(url: String, server: String, key: String) = (URL(url).openConnection() as HttpURLConnection).run {
        doOutput = true
        outputStream.use { it.write("server=$server&key=$key".toByteArray()) }
        inputStream.use { it.readBytes() }
    }

    @Test fun phoneSignsInAndThePortCloses() {
        val url = setupUrl()
        val form = URL(url).readText()
        assertTrue(form, form.contains("name=server") && form.contains("name=key"))
        post(url, stub.url, "wrong")
        waitForText("401")
        post(url, stub.url, "test-key")
        waitForText("The Last Harbor")
        try {
            URL(url).readText()
            fail("the setup port is still open")
        } catch (_: IOException) {
        }
    }
}
