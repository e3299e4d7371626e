/*
 * Tests sign-in from a phone. It reads the port from the setup text shown on the TV, fetches the
 * form over loopback, and posts a wrong key and then the right one. It expects a 401 message, then
 * the library, and finally the setup port to be closed.
 */
package com.garlafen.tv

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class SetupTest : AppTest() {
    /** The setup page as a phone on this machine reaches it. */
    private fun setupUrl(): String {
        waitFor("on a phone")
        val shown = rule.onAllNodes(hasText("on a phone", substring = true)).fetchSemanticsNodes()
            .first().config[SemanticsProperties.Text].first().text
        return "http://127.0.0.1:" + Regex(":(\\d+)/").find(shown)!!.groupValues[1] + "/"
    }

    private fun post(url: String, server: String, key: String) = (URL(url).openConnection() as HttpURLConnection).run {
        doOutput = true
        outputStream.use { it.write("server=$server&key=$key".toByteArray()) }
        // Reading the response makes the request go out and waits for the reply.
        inputStream.use { it.readBytes() }
    }

    @Test fun phoneSignsInAndThePortCloses() {
        val url = setupUrl()
        val form = URL(url).readText()
        assertTrue(form, form.contains("name=server") && form.contains("name=key"))
        post(url, stub.url, "wrong")
        waitFor("401")
        post(url, stub.url, "test-key")
        waitFor("The Last Harbor")
        // Any IOException on a fresh request counts as the port being closed.
        try {
            URL(url).readText()
            fail("the setup port is still open")
        } catch (_: IOException) {
        }
    }
}
