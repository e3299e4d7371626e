/*
 * Decoded playback position; absent fields become zero seconds and a null duration.
 */
package com.garlafen.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class ProgressResponse(
    val positionSeconds: Double = 0.0,
    val durationSeconds: Double? = null,
)
