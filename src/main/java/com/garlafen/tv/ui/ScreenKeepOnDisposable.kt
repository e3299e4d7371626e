package com.garlafen.tv.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/**
 * Clears keepScreenOn when the effect leaves composition, so the flag does not outlast the screen.
 */
class ScreenKeepOnDisposable(private val view: View) : DisposableEffectResult {
    override fun dispose() { view.keepScreenOn = false } // allow the screen to sleep again
}
