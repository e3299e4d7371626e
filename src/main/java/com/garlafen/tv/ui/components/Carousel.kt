/*
 * Builds horizontal poster rows for a TV screen. CarouselRow puts a section title above a lazily
 * composed row and hands each item to PosterCard, which passes click and focus events back through
 * the row's callbacks. PosterCard draws the poster from the URL that api builds from posterPath,
 * or a title-only placeholder when there is none. It then stacks badges and a bottom overlay
 * inside FocusBox, whose content lambda receives a focused flag. Watch entries are looked up per
 * card by item id, and only started entries draw a label and a progress bar.
 */
package com.garlafen.tv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import coil.ImageLoader
import coil.compose.AsyncImage

import com.garlafen.tv.data.ApiClient
import com.garlafen.tv.data.MediaItem
import com.garlafen.tv.data.WatchEntry
import com.garlafen.tv.ui.theme.K

/** Horizontal poster row: section title above a scrollable row of poster cards. */
@Composable
fun CarouselRow(
    title: String,
    items: List<MediaItem>,
    api: ApiClient,
    imageLoader: ImageLoader,
    onSelect: (MediaItem) -> Unit,
    onFocusItem: (MediaItem) -> Unit,
    modifier: Modifier = Modifier,
    // Resume/watch positions keyed by item id; drawn as a bottom bar on the cards.
    progress: Map<String, WatchEntry> = emptyMap(),
    firstItemFocusRequester: FocusRequester? = null,
) {
    // An empty list draws nothing, not even the title, so callers can pass rows that may be empty
    // without leaving a bare heading.
    if (items.isEmpty()) return
    Column(modifier.fillMaxWidth()) {
        Text(
            title,
            color = K.textPrimary,
            style = K.section,
            modifier = Modifier.padding(start = K.gutter, bottom = 14.dp),
        )
        LazyRow(
            // The cards form one focus group.
            modifier = Modifier.focusGroup(),
            contentPadding = PaddingValues(
                start = K.gutter,
                top = 10.dp,
                end = K.gutter,
                bottom = 10.dp,
            ),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Item ids are the lazy keys, so ids must be unique within one row, because Compose
            // rejects duplicate keys. Only the card at index 0 gets firstItemFocusRequester, which
            // lets a caller move focus to the start of the row.
            itemsIndexed(items, key = { _, it -> it.id }) { i, item ->
                PosterCard(
                    item = item,
                    api = api,
                    imageLoader = imageLoader,
                    progress = progress[item.id],
                    onClick = { onSelect(item) },
                    onFocused = { onFocusItem(item) },
                    focusRequester = if (i == 0) firstItemFocusRequester else null,
                )
            }
        }
    }
}

/** Focusable poster card with badges and a bottom overlay. */
@Composable
fun PosterCard(
    item: MediaItem,
    api: ApiClient,
    imageLoader: ImageLoader,
    onClick: () -> Unit,
    onFocused: () -> Unit,
    progress: WatchEntry? = null,
    focusRequester: FocusRequester? = null,
    modifier: Modifier = Modifier.size(K.posterW, K.posterH),
) {
    // A null posterPath leaves poster null. That selects the placeholder branch below and also
    // suppresses the focused title overlay, since the placeholder already shows the title.
    val poster = item.posterPath?.let { api.posterUrl(it) }
    // Becomes null for an absent entry or one not marked started, and null hides both the watch
    // label and the bar.
    val showWatch = progress?.takeIf { it.started }
    FocusBox(
        onClick = onClick,
        modifier = modifier,
        onFocused = onFocused,
        focusRequester = focusRequester,
    ) { focused ->
        if (poster != null) {
            AsyncImage(
                model = poster,
                imageLoader = imageLoader,
                contentDescription = item.title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // Placeholder: the title is centred on the surface colour and ellipsised after four
            // lines.
            Box(
                Modifier.fillMaxSize().background(K.surface),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    item.title,
                    color = K.textMuted,
                    style = K.cardTitle,
                    textAlign = TextAlign.Center,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(10.dp),
                )
            }
        }

        // Industry label
        item.industry?.takeIf { it.isNotBlank() }?.let { ind ->
            IndustryBadge(ind, Modifier.align(Alignment.TopStart).padding(6.dp))
        }

        // Episode count badge for series
        if (item.isSeries) {
            // The episode badge sits top-right and the industry badge top-left, both inset 6dp, so
            // a series with an industry shows both without overlap.
            EpisodeBadge(item.episodeCount, Modifier.align(Alignment.TopEnd).padding(6.dp))
        }

        // Bottom: title when focused over a poster, plus resume bar if started.
        val showTitle = focused && poster != null
        // The overlay appears if the card is focused over a real poster, or if watching has
        // started, or both. The scrim height follows the case: 98dp for title plus watch info,
        // 76dp for title only, 48dp for watch info only. For example, an unfocused, started card
        // with a poster gets the 48dp scrim.
        if (showTitle || showWatch != null) {
            // Gradient scrim behind the bottom overlay.
            Box(
                Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .height(if (showTitle && showWatch != null) 98.dp else if (showTitle) 76.dp else 48.dp)
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                K.scrim.copy(alpha = 0f),
                                K.scrim.copy(alpha = 0.92f),
                            )
                        )
                    )
            )
            // The column is declared after the scrim, so its text draws on top of the gradient,
            // anchored to the same bottom edge.
            Column(
                Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                if (showTitle) {
                    Text(
                        item.title,
                        color = K.textPrimary,
                        style = K.cardTitle,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The label text comes from watchedLabel on the same entry whose progress value
                // feeds WatchBar below it.
                if (showWatch != null) {
                    Text(
                        watchedLabel(showWatch),
                        color = K.textMuted,
                        style = K.eyebrow,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    WatchBar(showWatch.progress)
                }
            }
        }
    }
}

/** Dark badge showing episode count. */
@Composable
private fun EpisodeBadge(count: Int, modifier: Modifier = Modifier) {
    Box(
        modifier
            .clip(RoundedCornerShape(3.dp))
            .background(K.scrim.copy(alpha = 0.78f))
            .padding(horizontal = 6.dp, vertical = 3.dp),
    ) {
        // The count is printed as given, so 0 reads "0 EP".
        Text(
            "$count EP",
            color = K.textPrimary,
            style = K.eyebrow,
        )
    }
}

/**
 * Industry label badge.
 * Shows a short pill like "BANGLA", "KOREAN", "HOLLYWOOD".
 */
@Composable
private fun IndustryBadge(industry: String, modifier: Modifier = Modifier) {
    // Matching runs on the lowercased input, so "Anime / Japanese" and "anime" both give ANIME and
    // "Chinese / Asian" shortens to ASIAN. Any other value is simply uppercased, so "Tamil" shows
    // "TAMIL". Surrounding spaces are not trimmed, which means " Korean" misses its case and shows
    // " KOREAN".
    val label = when (industry.lowercase()) {
        "bangla" -> "BANGLA"
        "korean" -> "KOREAN"
        "anime / japanese", "anime" -> "ANIME"
        "hollywood" -> "HOLLYWOOD"
        "bollywood" -> "BOLLYWOOD"
        "chinese / asian" -> "ASIAN"
        "south indian" -> "SOUTH INDIAN"
        else -> industry.uppercase()
    }
    Box(
        modifier
            .clip(RoundedCornerShape(3.dp))
            .background(K.scrim.copy(alpha = 0.82f))
            .padding(horizontal = 6.dp, vertical = 3.dp),
    ) {
        Text(label, color = K.textPrimary, style = K.eyebrow)
    }
}
