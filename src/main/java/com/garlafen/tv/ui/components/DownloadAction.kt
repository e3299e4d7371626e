package com.garlafen.tv.ui.components

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadRequest
import com.garlafen.tv.data.Downloads

/** Action that can be taken on a download, with its icon. */
internal enum class DownloadAction(val icon: ImageVector) {
    /**
     * Start and Retry share one icon, so only the enum value tells them apart.
     */
    Start(KIcons.download),
    Retry(KIcons.download),
    Pause(KIcons.pause),
    Resume(Icons.Filled.PlayArrow),
    Remove(KIcons.downloadDone),
}

/** The action a row offers for its download (null: none yet). */
internal fun downloadActionFor(download: Download?): DownloadAction = when (download?.state) {
    null -> DownloadAction.Start
    Download.STATE_FAILED -> DownloadAction.Retry
    Download.STATE_STOPPED -> DownloadAction.Resume
    Download.STATE_COMPLETED -> DownloadAction.Remove
    else -> DownloadAction.Pause
}

/** Runs the action on download [id]; Start and Retry send [request]. */
internal fun DownloadAction.perform(context: Context, id: String, request: () -> DownloadRequest) = when (this) {
    DownloadAction.Start, DownloadAction.Retry -> Downloads.start(context, request())
    DownloadAction.Pause -> Downloads.pause(context, id)
    DownloadAction.Resume -> Downloads.resume(context, id)
    DownloadAction.Remove -> Downloads.remove(context, id)
}
