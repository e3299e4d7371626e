/*
 * Formats a watch entry's status text and draws a thin progress bar whose faded track always holds
 * its height.
 */
package com.garlafen.tv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garlafen.tv.data.WatchEntry
import com.garlafen.tv.ui.theme.K

/** "<episode>  ·  <remaining>" / "Watched" / "In progress" — with optional episode part. */
fun watchedLabel(entry: WatchEntry, withEpisode: Boolean = true): String {
    val w = entry.toWatchingItem()
    // Finished takes precedence; otherwise remaining time shows, or "In progress" when none is
    // known.
    val status = if (entry.finished) "Watched" else w.remainingLabel ?: "In progress"
    // listOfNotNull drops a missing or suppressed episode part, leaving just the status without a
    // separator.
    return listOfNotNull(w.episodeLabel.takeIf { withEpisode }, status).joinToString("  ·  ")
}

/** Thin progress bar; reserves layout height so a card never shifts when it appears. */
@Composable
fun WatchBar(fraction: Float?, modifier: Modifier = Modifier, thickness: Dp = 3.dp) {
    Box(
        modifier
            .fillMaxWidth()
            .height(thickness)
            .clip(CircleShape)
            .background(K.textPrimary.copy(alpha = 0.25f))
    ) {
        // A null or non-positive fraction leaves just the faded track.
        if (fraction != null && fraction > 0f) {
            // Fill width is at least 2% of the track, so e.g. 0.005 still shows a visible sliver.
            Box(
                Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(fraction.coerceAtLeast(0.02f))
                    .clip(CircleShape)
                    .background(K.accent)
            )
        }
    }
}
