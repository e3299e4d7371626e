/*
 * Builds the hero backdrop content for three kinds of row entries: catalog media, offline
 * downloads and resume items. Each factory gathers tags into a list and joins them with a spaced
 * middle dot, so missing optional fields drop out without leaving stray separators.
 */
package com.garlafen.tv.ui

import androidx.media3.exoplayer.offline.Download

import com.garlafen.tv.data.MediaItem
import com.garlafen.tv.data.WatchingItem
import com.garlafen.tv.data.meta

/** What the hero/backdrop shows for the currently focused row item. */
data class Spotlight(
    val title: String,
    /** Pre-joined metadata line, e.g. "MOVIE  ·  2024  ·  SCI-FI". */
    val meta: String,
    val description: String?,
    val backdropPath: String?,
    val posterPath: String?,
) {
    companion object {
        /**
         * Series show an episode count where movies show their year; blank industry or genre
         * values are skipped, and only the first genre is used.
         */
        fun of(item: MediaItem): Spotlight = Spotlight(
            title = item.title,
            meta = buildList {
                add(if (item.isSeries) "SERIES" else "MOVIE")
                if (item.isSeries) {
                    // A count of 1 reads "1 EPISODE"; any other count, including 0, takes the
                    // plural.
                    add("${item.episodeCount} ${if (item.episodeCount == 1) "EPISODE" else "EPISODES"}")
                } else {
                    item.year?.let { add(it.toString()) }
                }
                item.industry?.takeIf { it.isNotBlank() }?.uppercase()?.let { add(it) }
                item.genres.firstOrNull()?.takeIf { it.isNotBlank() }?.uppercase()?.let { add(it) }
                if (item.status == "unmatched") add("NO MATCH")
            }.joinToString("  ·  "),
            description = item.description,
            backdropPath = item.backdropPath,
            posterPath = item.posterPath,
        )

        /**
         * Downloads have no description, so the hero shows none for them.
         */
        fun of(download: Download): Spotlight {
            val meta = download.meta
            return Spotlight(
                title = meta.title,
                meta = buildList {
                    add("OFFLINE")
                    meta.subtitle?.takeIf { it.isNotBlank() }?.let { add(it) }
                    // Completed downloads read ON THIS DEVICE; otherwise the percentage is
                    // truncated, so 99.7 shows as "99% DOWNLOADED".
                    add(
                        if (download.state == Download.STATE_COMPLETED) "ON THIS DEVICE"
                        else "${download.percentDownloaded.toInt()}% DOWNLOADED",
                    )
                }.joinToString("  ·  "),
                description = null,
                backdropPath = meta.backdropPath,
                posterPath = meta.posterPath,
            )
        }

        fun of(item: WatchingItem): Spotlight = Spotlight(
            title = item.title,
            meta = buildList {
                add("RESUME")
                item.episodeLabel?.let { add(it) }
                // The year is shown only for items that are not episodes.
                if (!item.isEpisode) item.year?.let { add(it.toString()) }
                item.remainingLabel?.uppercase()?.let { add(it) }
            }.joinToString("  ·  "),
            description = item.description,
            backdropPath = item.backdropPath,
            posterPath = item.posterPath,
        )
    }
}
