package com.garlafen.tv

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garlafen.tv.data.Credentials
import com.garlafen.tv.data.Prefs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AuthTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val stub = StubServer()
    private val prefs get() = Prefs(rule.activity)

    @After fun tearDown() {
        stub.close()
        runBlocking { prefs.clear() }
    }

    private fun waitForText(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun submit(url: String, key: String) {
        rule.onNodeWithText("Server address").performTextReplacement(url)
        rule.onNodeWithText("Device key").performTextReplacement(key)
        rule.onNodeWithText("Connect").performClick()
    }

    @Test fun startShowsLoginWithAStableDeviceId() {
        waitForText("Connect")
        val id = runBlocking { prefs.getOrCreateDeviceId() }
        rule.onNodeWithText(id).assertExists()
        rule.activityRule.scenario.recreate()
        waitForText("Connect")
        rule.onNodeWithText(id).assertExists()
    }

    @Test fun signInRefusedThenAccepted() {
        waitForText("Connect")
        submit("", "test-key")
        waitForText("scheme")
        submit(stub.url, "wrong")
        waitForText("401")
        assertNull(runBlocking { prefs.credentials.first() })
        submit(stub.url, "test-key")
        waitForText("The Last Harbor")
        assertEquals(Credentials(stub.url, "test-key"), runBlocking { prefs.credentials.first() })
        rule.activityRule.scenario.recreate()
        waitForText("The Last Harbor")
    }

    @Test fun heartbeatListsThisDevice() {
        signIn(rule.activity, stub.url)
        val id = runBlocking { prefs.getOrCreateDeviceId() }
        rule.waitUntil(15_000) { stub.get("/api/devices").contains(id) }
        val devices = stub.get("/api/devices")
        assertTrue(devices, devices.contains("\"appVersion\": \"${BuildConfig.VERSION_NAME}\"") && devices.contains("\"name\""))
    }

    @Test fun pinLocksTheSignedInApp() {
        runBlocking { prefs.savePin("1234") }
        signIn(rule.activity, stub.url)
        waitForText("Enter PIN")
        rule.onNodeWithText("PIN").performTextReplacement("9999")
        rule.onNodeWithText("Unlock").performClick()
        waitForText("Wrong PIN")
        rule.onNodeWithText("PIN").performTextReplacement("1234")
        rule.onNodeWithText("Unlock").performClick()
        waitForText("The Last Harbor")
        runBlocking { prefs.savePin(null) }
    }

    @Test fun refusedKeySignsOutOnHeartbeat() {
        signIn(rule.activity, stub.url, "revoked")
        waitForText("Connect")
        assertNull(runBlocking { prefs.credentials.first() })
    }
}
