package com.garlafen.tv.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** What a download shows offline; kept as the request's data. */
@Serializable
data class DownloadMeta(
    val title: String = "",
    val subtitle: String? = null,
    val posterPath: String? = null,
    val backdropPath: String? = null,
) {
    fun encode(): ByteArray = Json.encodeToString(serializer(), this).encodeToByteArray()

    companion object {
        /** Empty or bad data gives a plain meta. */
        fun decode(data: ByteArray): DownloadMeta =
            runCatching { Json.decodeFromString(serializer(), data.decodeToString()) }.getOrDefault(DownloadMeta())
    }
}
