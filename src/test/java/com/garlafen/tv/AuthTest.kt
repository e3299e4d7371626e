/*
 * UI tests for login, device id, heartbeat and PIN lock. They drive the login form by its labels
 * against AppTest's StubServer. Each test checks both the screen and what Prefs stored, and some
 * recreate the activity to show that state survives.
 */
package com.garlafen.tv

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.garlafen.tv.data.Credentials
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthTest : AppTest() {
    /**
     * Text replacement, not input, so earlier values never pile up between submits.
     */
    private fun submit(url: String, key: String) {
        rule.onNodeWithText("Server address").performTextReplacement(url)
        rule.onNodeWithText("Device key").performTextReplacement(key)
        rule.onNodeWithText("Connect").performClick()
    }

    @Test fun startShowsLoginWithAStableDeviceId() {
        waitFor("Connect")
        // getOrCreateDeviceId returns the id the screen already shows; the recreate below checks
        // it is not made anew.
        val id = runBlocking { prefs.getOrCreateDeviceId() }
        rule.onNodeWithText(id).assertExists()
        rule.activityRule.scenario.recreate()
        waitFor("Connect")
        rule.onNodeWithText(id).assertExists()
    }

    @Test fun signInRefusedThenAccepted() {
        waitFor("Connect")
        // An empty address is expected to fail with a message mentioning "scheme", and a wrong key
        // with "401". After both, no credentials are stored.
        submit("", "test-key")
        waitFor("scheme")
        submit(stub.url, "wrong")
        waitFor("401")
        assertNull(runBlocking { prefs.credentials.first() })
        submit(stub.url, "test-key")
        waitFor("The Last Harbor")
        assertEquals(Credentials(stub.url, "test-key"), runBlocking { prefs.credentials.first() })
        rule.activityRule.scenario.recreate()
        waitFor("The Last Harbor")
    }

    @Test fun heartbeatListsThisDevice() {
        signIn(rule.activity, stub.url)
        val id = runBlocking { prefs.getOrCreateDeviceId() }
        // Waits for a heartbeat to reach the server's device list.
        rule.waitUntil(15_000) { stub.get("/api/devices").contains(id) }
        val devices = stub.get("/api/devices")
        // Matches the server's JSON text exactly, including the space after the colon.
        assertTrue(devices, devices.contains("\"appVersion\": \"${BuildConfig.VERSION_NAME}\"") && devices.contains("\"name\""))
    }

    @Test fun pinLocksTheSignedInApp() {
        runBlocking { prefs.savePin("1234") }
        signIn(rule.activity, stub.url)
        waitFor("Enter PIN")
        rule.onNodeWithText("PIN").performTextReplacement("9999")
        rule.onNodeWithText("Unlock").performClick()
        waitFor("Wrong PIN")
        rule.onNodeWithText("PIN").performTextReplacement("1234")
        rule.onNodeWithText("Unlock").performClick()
        waitFor("The Last Harbor")
        // Clears the PIN here too, although tearDown does the same.
        runBlocking { prefs.savePin(null) }
    }

    @Test fun refusedKeySignsOutOnHeartbeat() {
        // Signs in with key "revoked" and expects the heartbeat refusal to drop the credentials
        // and return to the login form.
        signIn(rule.activity, stub.url, "revoked")
        waitFor("Connect")
        assertNull(runBlocking { prefs.credentials.first() })
    }
}
