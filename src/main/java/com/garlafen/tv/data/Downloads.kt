package com.garlafen.tv.data

import android.content.Context
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.offline.Download

/** Decoded view of a [Download]'s opaque payload. */
val Download.meta: DownloadMeta get() = DownloadMeta.decode(request.data)

/** Has enough downloaded to play offline. */
val Download.playableOffline: Boolean get() = state == Download.STATE_COMPLETED || (state != Download.STATE_FAILED && percentDownloaded >= 10f)

/** 0f..1f progress (0 when unknown). */
val Download.fraction: Float get() = (percentDownloaded / 100f).coerceIn(0f, 1f)

/**
 * A [CacheDataSource.Factory] that reads from the download cache and
 * never writes back to it:
 *
 *  - FLAG_IGNORE_CACHE_ON_ERROR : on a cache read error the request is
 *    served by `upstream` instead of failing; spans that aren't cached are
 *    read from `upstream` as well.
 *  - cacheWriteDataSinkFactory(null) : playback never grows or mutates the
 *    download store, so a partial/actively-downloading file is only ever read.
 *
 * [cacheKey], when non-null, pins the cache key to a fixed id for every
 * request made through this factory.
 */
@OptIn(androidx.media3.common.util.UnstableApi::class)
fun downloadCacheReader(context: Context, upstream: DataSource.Factory, cacheKey: String? = null): CacheDataSource.Factory =
    CacheDataSource.Factory()
        .setCache(Downloads.cache(context))
        .setUpstreamDataSourceFactory(upstream)
        .setCacheWriteDataSinkFactory(null)
        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        .apply { if (cacheKey != null) setCacheKeyFactory { cacheKey } }
