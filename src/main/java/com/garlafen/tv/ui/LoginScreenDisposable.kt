/*
 * Compose effect cleanup that stops the setup server when the effect leaves composition or
 * restarts.
 */
package com.garlafen.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import com.garlafen.tv.setup.TvSetupServer

class LoginScreenDisposable(private val setupServer: TvSetupServer) : DisposableEffectResult {
  override fun dispose() {
    setupServer.stop()
  }
}
