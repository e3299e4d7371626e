/*
 * Fills caller-owned state with the stored or newly created device id in a coroutine; the Unit key
 * runs it once each time the composable enters composition.
 */
package com.garlafen.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import com.garlafen.tv.data.Prefs

@Composable
fun loadDeviceId(prefs: Prefs, deviceId: MutableState<String>) {
    LaunchedEffect(Unit) { deviceId.value = prefs.getOrCreateDeviceId() }
}
