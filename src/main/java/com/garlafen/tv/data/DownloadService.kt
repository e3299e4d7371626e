/*
 * Keeps titles on the device for offline play through Media3's download stack. Downloads lazily
 * builds one cache, one database and one download manager, each behind a lock and each on the
 * application context. start, pause, resume and remove send commands to TvDownloadService. That
 * service asks Downloads for the same manager, so flow sees the work the service does. flow emits
 * the whole download list on each manager event, and every second while a download runs.
 */
package com.garlafen.tv.data

import android.app.Notification
import android.content.Context
import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadNotificationHelper
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.Scheduler
import com.garlafen.tv.R
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The notification channel id, used both when the service is built and when its notification is
 * made.
 */
private const val CHANNEL = "downloads"

/** Titles kept on this device for offline play. */
@OptIn(UnstableApi::class)
object Downloads {
    private var cache: SimpleCache? = null
    private var manager: DownloadManager? = null
    private var database: StandaloneDatabaseProvider? = null

    /**
     * All synchronized members lock on Downloads, so cache can call db under the same lock. Media3
     * allows only one SimpleCache per folder, which is why one instance is kept.
     */
    @Synchronized
    fun cache(context: Context): SimpleCache = cache ?: SimpleCache(
        File(context.applicationContext.filesDir, "downloads"), NoOpCacheEvictor(), db(context),
    ).also { cache = it }

    @Synchronized
    private fun db(context: Context) = database ?: StandaloneDatabaseProvider(context.applicationContext).also { database = it }

    /**
     * Runs up to two downloads at a time on its own thread pool and fetches over plain HTTP with
     * the URL as given.
     */
    @Synchronized
    fun manager(context: Context): DownloadManager = manager ?: DownloadManager(
        context.applicationContext, db(context), cache(context), DefaultHttpDataSource.Factory(), Executors.newFixedThreadPool(2),
    ).also { manager = it }

    /** All downloads, updated while they run. */
    fun flow(context: Context): Flow<List<Download>> = callbackFlow {
        val dm = manager(context)
        // Reads a fresh snapshot of every download from the index cursor and closes it. trySend
        // doesn't suspend, so a list that doesn't fit the flow's buffer is dropped.
        fun send() { trySend(dm.downloadIndex.getDownloads().use { c -> List(c.count) { c.moveToPosition(it); c.download } }) }
        val listener = object : DownloadManager.Listener {
            override fun onDownloadChanged(m: DownloadManager, d: Download, e: Exception?) = send()
            override fun onDownloadRemoved(m: DownloadManager, d: Download) = send()
            override fun onInitialized(m: DownloadManager) = send()
        }
        // The listener is added before the first send, so a change right after the snapshot still
        // produces a new list.
        dm.addListener(listener)
        send()
        // Progress of a running download is not an event: poll while any runs.
        launch { while (isActive) { delay(1000); if (dm.currentDownloads.isNotEmpty()) send() } }
        // Runs when the collector stops: the listener goes, and the polling coroutine ends with
        // the flow's scope.
        awaitClose { dm.removeListener(listener) }
    }

    /** A request keyed by the episode id, its meta as data. */
    fun request(id: String, url: String, meta: DownloadMeta): DownloadRequest =
        DownloadRequest.Builder(id, Uri.parse(url)).setCustomCacheKey(id).setData(meta.encode()).build()

    /**
     * The final false starts the service as an ordinary start, not a foreground start.
     */
    fun start(context: Context, request: DownloadRequest) =
        DownloadService.sendAddDownload(context, TvDownloadService::class.java, request, false)

    /**
     * Any stop reason other than STOP_REASON_NONE holds the download; resume sets it back to NONE.
     */
    fun pause(context: Context, id: String) =
        DownloadService.sendSetStopReason(context, TvDownloadService::class.java, id, 1, false)

    fun resume(context: Context, id: String) =
        DownloadService.sendSetStopReason(context, TvDownloadService::class.java, id, Download.STOP_REASON_NONE, false)

    fun remove(context: Context, id: String) =
        DownloadService.sendRemoveDownload(context, TvDownloadService::class.java, id, false)
}

/** Runs the downloads in the foreground, with a progress notification. */
@OptIn(UnstableApi::class)
class TvDownloadService : DownloadService(1, DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL, CHANNEL, R.string.download_channel_name, 0) {
    /**
     * Constructed with notification id 1, the default update interval, CHANNEL and no channel
     * description. It returns the shared manager, so the service and Downloads.flow work on one
     * instance.
     */
    override fun getDownloadManager(): DownloadManager = Downloads.manager(this)

    /**
     * No scheduler, so nothing restarts downloads from outside the app when its requirements are
     * met again.
     */
    override fun getScheduler(): Scheduler? = null

    /**
     * One progress notification covers every download, using the launcher icon and no message.
     */
    override fun getForegroundNotification(downloads: MutableList<Download>, notMetRequirements: Int): Notification =
        DownloadNotificationHelper(this, CHANNEL)
            .buildProgressNotification(this, R.drawable.ic_launcher_foreground, null, null, downloads, notMetRequirements)
}
