/*
 * Serializable watch-progress record whose computed properties derive finished, resumable, started
 * and progress states from position and duration through WatchProgress, and which converts to a
 * WatchingItem card.
 */
package com.garlafen.tv.data

import kotlinx.serialization.Serializable

/** A watch-progress record; [toWatchingItem] maps it to a [WatchingItem] card. */
@Serializable
data class WatchEntry(
    val id: String,
    val type: String = "movie",
    val mediaId: String,
    val title: String,
    val description: String? = null,
    val year: Int? = null,
    val posterPath: String? = null,
    val backdropPath: String? = null,
    val season: Int? = null,
    val episode: Int? = null,
    val episodeTitle: String? = null,
    val positionSeconds: Double = 0.0,
    val durationSeconds: Double? = null,
    val updatedAt: Long = 0L,
) {
    val finished: Boolean get() = WatchProgress.isFinished(positionSeconds, durationSeconds)
    val resumable: Boolean get() = positionSeconds >= WatchProgress.MIN_TRACKED_SECONDS && !finished && title.isNotBlank()
    /** Started: ≥15s in, or finished. */
    val started: Boolean get() = finished || positionSeconds >= WatchProgress.MIN_TRACKED_SECONDS

    /**
     * Fraction watched, or null when the duration is missing or not positive; a finished entry
     * reports 1 before duration is checked.
     */
    val progress: Float?
        get() {
            if (finished) return 1f
            val dur = durationSeconds ?: return null
            if (dur <= 0.0) return null
            // For example, 30 seconds of 120 gives 0.25; clamping keeps a position past the
            // duration at 1.
            return (positionSeconds / dur).coerceIn(0.0, 1.0).toFloat()
        }

    /**
     * Copies every field except updatedAt.
     */
    fun toWatchingItem() = WatchingItem(
        id = id, type = type, mediaId = mediaId, title = title, description = description,
        year = year, posterPath = posterPath, backdropPath = backdropPath,
        positionSeconds = positionSeconds, durationSeconds = durationSeconds,
        season = season, episode = episode, episodeTitle = episodeTitle,
    )
}
