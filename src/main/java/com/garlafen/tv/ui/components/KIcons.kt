package com.garlafen.tv.ui.components

import androidx.compose.material.icons.materialIcon
import androidx.compose.material.icons.materialPath
import androidx.compose.ui.graphics.vector.ImageVector

/** Icons missing from the core Material set: one plain solid shape each. */
object KIcons {
    // Arrow pointing down onto a bar.
    val download: ImageVector = materialIcon("KDownload") {
        materialPath { moveTo(11f, 3f); lineTo(13f, 3f); lineTo(13f, 12f); lineTo(17f, 12f); lineTo(12f, 17f); lineTo(7f, 12f); lineTo(11f, 12f); close(); moveTo(5f, 19f); lineTo(19f, 19f); lineTo(19f, 21f); lineTo(5f, 21f); close() }
    }
    // Two vertical bars.
    val pause: ImageVector = materialIcon("KPause") {
        materialPath { moveTo(6f, 5f); lineTo(10f, 5f); lineTo(10f, 19f); lineTo(6f, 19f); close(); moveTo(14f, 5f); lineTo(18f, 5f); lineTo(18f, 19f); lineTo(14f, 19f); close() }
    }
    // A check mark over a bar.
    val downloadDone: ImageVector = materialIcon("KDownloadDone") {
        materialPath { moveTo(4f, 10f); lineTo(6f, 8f); lineTo(10f, 12f); lineTo(18f, 4f); lineTo(20f, 6f); lineTo(10f, 16f); close(); moveTo(5f, 19f); lineTo(19f, 19f); lineTo(19f, 21f); lineTo(5f, 21f); close() }
    }
    // A screen with a play triangle cut out.
    val watching: ImageVector = materialIcon("KWatching") {
        materialPath { moveTo(3f, 5f); lineTo(21f, 5f); lineTo(21f, 19f); lineTo(3f, 19f); close(); moveTo(10f, 9f); lineTo(10f, 15f); lineTo(15f, 12f); close() }
    }
    // Four squares.
    val category: ImageVector = materialIcon("KCategory") {
        materialPath { moveTo(4f, 4f); lineTo(11f, 4f); lineTo(11f, 11f); lineTo(4f, 11f); close(); moveTo(13f, 4f); lineTo(20f, 4f); lineTo(20f, 11f); lineTo(13f, 11f); close(); moveTo(4f, 13f); lineTo(11f, 13f); lineTo(11f, 20f); lineTo(4f, 20f); close(); moveTo(13f, 13f); lineTo(20f, 13f); lineTo(20f, 20f); lineTo(13f, 20f); close() }
    }
}
