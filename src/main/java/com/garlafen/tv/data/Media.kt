package com.garlafen.tv.data

import kotlinx.serialization.Serializable

/** A library title as the server lists it. */
@Serializable
data class MediaItem(
    val id: String,
    val title: String,
    val type: String = "movie",
    val year: Int? = null,
    val industry: String? = null,
    val genres: List<String> = emptyList(),
    val status: String? = null,
    val description: String? = null,
    val posterPath: String? = null,
    val backdropPath: String? = null,
    val episodeCount: Int = 0,
    val addedAt: Long = 0,
) {
    val isSeries: Boolean get() = type == "series"
    /** The industry, or CategoriesConfig's catch-all when blank. */
    val effectiveIndustry: String get() = industry?.takeIf { it.isNotBlank() } ?: "International"
}

/** A title with its playable files. */
@Serializable
data class MediaDetail(
    val id: String,
    val title: String,
    val type: String = "movie",
    val year: Int? = null,
    val description: String? = null,
    val posterPath: String? = null,
    val backdropPath: String? = null,
    val genres: List<String> = emptyList(),
    val industry: String? = null,
    val episodes: List<Episode> = emptyList(),
)

/** One playable file: a movie has one, with no season. */
@Serializable
data class Episode(
    val id: String,
    val season: Int? = null,
    val episode: Int? = null,
    val title: String? = null,
    val durationSeconds: Double? = null,
)

/** A resumable title as the Watching cards show it. */
data class WatchingItem(
    val id: String,
    val type: String,
    val mediaId: String,
    val title: String,
    val description: String?,
    val year: Int?,
    val posterPath: String?,
    val backdropPath: String?,
    val positionSeconds: Double,
    val durationSeconds: Double?,
    val season: Int?,
    val episode: Int?,
    val episodeTitle: String?,
) {
    val isEpisode: Boolean get() = type == "episode"
    val episodeLabel: String? get() = if (season != null && episode != null) "S$season · E$episode" else null
    val remainingLabel: String?
        get() = durationSeconds?.let { "${((it - positionSeconds).coerceAtLeast(0.0) / 60).toInt()} min left" }
}

/** What the heartbeat tells the server about this TV. */
@Serializable
data class TvDeviceInfo(val deviceId: String, val name: String, val appVersion: String)
