/*
 * Renders media items as a wrapped grid of poster cards and reports clicks and focus changes
 * through the caller's callbacks. The composable measures its own width, derives a column count
 * from the poster width and gap, splits the list into rows, and gives each card its watch-progress
 * entry looked up by item id.
 */
package com.garlafen.tv.ui.components

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import coil.ImageLoader

import com.garlafen.tv.data.ApiClient
import com.garlafen.tv.data.MediaItem
import com.garlafen.tv.data.WatchEntry
import com.garlafen.tv.ui.theme.K

/**
 * Reusable poster grid: rows of fixed-width poster cards, each row a focus group.
 * Column count adapts to the available width (at least 3); the first item takes
 * [firstItemFocusRequester] when provided. Shows [emptyMessage] when [items] is empty.
 */
@Composable
fun MediaGrid(
    items: List<MediaItem>,
    api: ApiClient,
    imageLoader: ImageLoader,
    onSelect: (MediaItem) -> Unit,
    onFocusItem: (MediaItem) -> Unit,
    modifier: Modifier = Modifier,
    progress: Map<String, WatchEntry> = emptyMap(),
    firstItemFocusRequester: FocusRequester? = null,
    emptyMessage: String = "No results",
) {
    // The empty case returns early, so the width measurement and column maths below only run when
    // there is at least one item.
    if (items.isEmpty()) {
        Box(
            modifier = modifier
                .fillMaxWidth()
                .padding(horizontal = K.gutter, vertical = 32.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(text = emptyMessage, style = K.body, color = K.textFaint)
        }
        return
    }
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        val density = LocalDensity.current
        // Both gutters are subtracted because the Column below pads its content by K.gutter on
        // each side.
        val contentWidthPx = with(density) { (maxWidth - K.gutter * 2).toPx() }
        val posterWidthPx = with(density) { K.gridPosterW.toPx() }
        val gapPx = with(density) { K.gridGap.toPx() }
        // n posters with n-1 gaps fit when n*p + (n-1)*g <= W, which gives n = floor((W+g)/(p+g));
        // for example, W=1000, p=150 and g=20 give 1020/170 = 6 columns. The result is raised to 3
        // even when fewer would fit.
        val columns = (((contentWidthPx + gapPx) / (posterWidthPx + gapPx)).toInt()).coerceAtLeast(3)
        // The last row is shorter when the item count is not a multiple of columns.
        val rows = items.chunked(columns)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = K.gutter, vertical = 0.dp),
            verticalArrangement = Arrangement.spacedBy(K.gridGap),
            horizontalAlignment = Alignment.Start,
        ) {
            // Wrapping each Row in focusGroup makes focus traversal treat that row's cards as one
            // group.
            rows.forEachIndexed { rowIndex, rowItems ->
                Row(
                    modifier = Modifier.fillMaxWidth().focusGroup(),
                    horizontalArrangement = Arrangement.spacedBy(K.gridGap),
                    verticalAlignment = Alignment.Top,
                ) {
                    rowItems.forEachIndexed { i, item ->
                        val req = if (rowIndex == 0 && i == 0) firstItemFocusRequester else null
                        // progress[item.id] is null for items that have no watch entry.
                        PosterCard(
                            item = item,
                            api = api,
                            imageLoader = imageLoader,
                            onClick = { onSelect(item) },
                            onFocused = { onFocusItem(item) },
                            progress = progress[item.id],
                            focusRequester = req,
                            modifier = Modifier.size(K.gridPosterW, K.gridPosterH),
                        )
                    }
                }
            }
        }
    }
}
