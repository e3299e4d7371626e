/*
 * Works as a screen dump rather than a check, and it has no assertions. Each round waits for idle,
 * gathers the Text, EditableText and ContentDescription values of every node carrying any of them,
 * and prints only when the joined list differs from the last print. The loop stops after the given
 * time, then the root is captured to a PNG.
 */
package com.garlafen.tv

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way a TV would, with Robolectric as the Android host: builds MainActivity, prints the
 * texts (and content descriptions) on screen whenever they change for -Dseconds (default 10), then saves target/screen.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun run() {
        // For example -Dseconds=30 runs for 30000 ms. A non-numeric value throws
        // NumberFormatException.
        val end = System.currentTimeMillis() + (System.getProperty("seconds") ?: "10").toLong() * 1000
        var shown = ""
        while (System.currentTimeMillis() < end) {
            rule.waitForIdle()
            // With substring matching, an empty pattern matches every node that has any text or
            // description.
            val texts = rule.onAllNodes(hasText("", true) or hasContentDescription("", true)).fetchSemanticsNodes().flatMap { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
                    node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            }.joinToString("\n")
            // shown is updated only on a print, so identical screens print once.
            if (texts != shown) println("--- screen ---\n$texts").also { shown = texts }
            Thread.sleep(200)
        }
        // The target directory must already exist, or opening the stream throws.
        File("target/screen.png").outputStream().use {
            rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("--- saved target/screen.png")
    }
}
