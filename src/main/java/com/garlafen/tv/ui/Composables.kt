package com.garlafen.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/** Runs a composable lambda with the given composer, as its compiled (Composer, Int) form. */
@Suppress("UNCHECKED_CAST")
internal fun invokeComposable(composer: Composer?, changed: Int, content: @Composable () -> Unit) =
    (content as (Composer, Int) -> Unit)(composer!!, changed)
