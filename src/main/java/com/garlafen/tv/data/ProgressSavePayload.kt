/*
 * Serializable save request pairing an id with a playback position; the duration is optional.
 */
package com.garlafen.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class ProgressSavePayload(
    val id: String,
    val positionSeconds: Double,
    val durationSeconds: Double? = null,
)
