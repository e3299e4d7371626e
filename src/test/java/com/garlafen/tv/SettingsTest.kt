/*
 * Runs the settings page through the UI. It checks that the current PIN must be entered before the
 * PIN can be disabled or changed. It also checks that device details are shown, that clearing
 * history empties the home row, and that signing out keeps the device id.
 */
package com.garlafen.tv

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class SettingsTest : AppTest() {
    @Test fun pinVerifiedBeforeDisableOrChange() {
        // A saved PIN locks the app at start, so it must be unlocked first.
        runBlocking { prefs.savePin("1234") }
        start("m1", "m1-f", 100.0)
        waitFor("Unlock")
        input("1234")
        click("Unlock")
        click("Settings")
        input("0000")
        click("Disable PIN")
        waitFor("Wrong PIN")
        input("1234")
        click("Change PIN")
        waitFor("New PIN")
        input("5678")
        click("Save PIN")
        waitFor("PIN saved")
        input("5678")
        click("Disable PIN")
        waitFor("PIN removed")
        // Once the PIN is removed, a new one saves without a check, and even a single digit is
        // stored.
        input("9")
        click("Save PIN")
        waitFor("PIN saved")
        assertEquals("9", runBlocking { prefs.pin.first() })
    }

    @Test fun deviceInfoClearHistoryAndSignOut() {
        val id = runBlocking { prefs.getOrCreateDeviceId() }
        start("m1", "m1-f", 100.0)
        waitFor("Continue watching")
        click("Settings")
        // The page must show the device id, the server URL and the app version.
        listOf(id, stub.url, BuildConfig.VERSION_NAME).forEach { waitFor(it) }
        click("Clear watch history")
        click("Home")
        rule.waitUntil(15_000) { count("Continue watching") == 0 }
        click("Settings")
        click("Sign out")
        waitFor("Connect")
        // Signing out leaves the same device id in place.
        assertEquals(id, runBlocking { prefs.getOrCreateDeviceId() })
    }
}
