package com.garlafen.tv.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.ui.graphics.vector.ImageVector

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
