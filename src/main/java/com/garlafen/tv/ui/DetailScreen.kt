/*
 * Shows one title's page. DetailScreen loads the MediaDetail and derives the season list,
 * per-season watched counts, season labels and the callbacks. It passes them through
 * DetailContentLambda to runDetailContent. runDetailContent itself collects watch progress and
 * downloads, then draws the backdrop, text, Play button, season buttons and one row per file
 * through EpisodeRowLambda and runEpisodeRow. Playing saves a watch entry before onPlay runs, and
 * the download button's action follows the file's current download state.
 */
package com.garlafen.tv.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.offline.Download
import coil.ImageLoader
import coil.compose.AsyncImage
import com.garlafen.tv.data.ApiClient
import com.garlafen.tv.data.DownloadMeta
import com.garlafen.tv.data.Downloads
import com.garlafen.tv.data.Episode
import com.garlafen.tv.data.MediaDetail
import com.garlafen.tv.data.WatchEntry
import com.garlafen.tv.data.WatchProgress
import com.garlafen.tv.ui.components.DownloadAction
import com.garlafen.tv.ui.components.FocusBox
import com.garlafen.tv.ui.components.WatchBar
import com.garlafen.tv.ui.components.downloadActionFor
import com.garlafen.tv.ui.components.perform
import com.garlafen.tv.ui.components.watchedLabel
import com.garlafen.tv.ui.theme.K
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** A title's page: its seasons and files, with play, progress and download actions. */
@Composable
fun DetailScreen(api: ApiClient, mediaId: String, loader: ImageLoader, onPlay: (fileId: String, title: String) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed by mediaId, so opening another title starts again with no detail, no error and no
    // chosen season.
    var detail by remember(mediaId) { mutableStateOf<MediaDetail?>(null) }
    var error by remember(mediaId) { mutableStateOf<String?>(null) }
    // Null means no season was picked; the first season is used then.
    var season by remember(mediaId) { mutableStateOf<Int?>(null) }
    val entries by remember { WatchProgress.mapFlow(context) }.collectAsState(emptyMap())
    val focus = remember { FocusRequester() }
    // An exception with no message shows its toString instead.
    LaunchedEffect(mediaId) {
        runCatching { api.detail(mediaId) }.onSuccess { detail = it }.onFailure { error = it.message ?: "$it" }
    }
    BackHandler(onBack = onBack)

    // Until the detail loads, a placeholder with an empty title and no episodes is drawn, which
    // shows "Loading…".
    val d = detail ?: MediaDetail(id = mediaId, title = "")
    // Movies have no season, so this list is empty. For episode seasons 2, 1, 2 it gives [1, 2].
    val seasons = d.episodes.mapNotNull { it.season }.distinct().sorted()
    // onPlay waits until rememberWatchEntry has finished. The title joins with "  ·  ", for
    // example "Show  ·  S1 · E2 · Pilot"; for a movie, episodeName is null and only the title
    // remains.
    val play: (Episode) -> Unit = { ep ->
        scope.launch {
            rememberWatchEntry(context, d, ep)
            onPlay(ep.id, listOfNotNull(d.title, episodeName(ep)).joinToString("  ·  "))
        }
    }
    // The arguments go in runDetailContent's order, and play serves as both onSelect and onPlay.
    // Counts hold, per season, the files whose entry is finished. Play all starts at the first
    // unfinished row. For example, with E1 finished and E2 not, it plays E2; when all are
    // finished, it plays the first row.
    DetailContentLambda(
        d, api, loader,
        { ep, watched -> scope.launch { if (watched) markWatched(context, d, ep) else WatchProgress.clear(context, ep.id) } },
        seasons.associateWith { s -> d.episodes.count { it.season == s && entries[it.id]?.finished == true } },
        seasons.associateWith { "Season $it" },
        play, play,
        { rows -> (rows.firstOrNull { entries[it.id]?.finished != true } ?: rows.firstOrNull())?.let(play) },
        { ep ->
            scope.launch {
                // first() takes only the flow's first list, a snapshot of the downloads that is
                // enough to choose the action.
                val download = Downloads.flow(context).first().firstOrNull { it.request.id == ep.id }
                downloadActionFor(download).perform(context, ep.id) {
                    Downloads.request(ep.id, api.streamUrl(ep.id), DownloadMeta(d.title, episodeName(ep), d.posterPath, d.backdropPath))
                }
            }
        },
        season ?: seasons.firstOrNull(), { season = it }, focus, error, Modifier.fillMaxSize(), 0, 0, 0,
    ).invoke(currentComposer, 0)
}

/** The entry WatchProgress keeps for [episode] of [detail]. */
internal fun watchEntryFor(detail: MediaDetail, episode: Episode) = WatchEntry(
    id = episode.id, type = if (episode.season != null) "episode" else "movie", mediaId = detail.id, title = detail.title,
    description = detail.description, year = detail.year, posterPath = detail.posterPath, backdropPath = detail.backdropPath,
    season = episode.season, episode = episode.episode, episodeTitle = episode.title, durationSeconds = episode.durationSeconds,
)

/**
 * Without a known duration nothing is saved. Otherwise the duration is saved as both values, for
 * example 1800 and 1800, which marks the file as played to its end.
 */
private suspend fun markWatched(context: Context, detail: MediaDetail, episode: Episode) {
    val duration = episode.durationSeconds ?: return
    rememberWatchEntry(context, detail, episode)
    WatchProgress.save(context, episode.id, duration, duration)
}

/** "S1 · E2 · Title" for an episode, null for a movie. */
private fun episodeName(ep: Episode): String? =
    ep.season?.let { listOfNotNull("S$it · E${ep.episode ?: "?"}", ep.title).joinToString(" · ") }

/** Runs the detail content: header, Play, seasons and the rows. */
internal fun runDetailContent(
    detail: MediaDetail, client: ApiClient, loader: ImageLoader, onMarkWatched: (Episode, Boolean) -> Unit,
    watchedCounts: Map<Int, Int>, labels: Map<Int, String>, onSelect: (Episode) -> Unit, onPlay: (Episode) -> Unit,
    onPlayAll: (List<Episode>) -> Unit, onDownload: (Episode) -> Unit, selectedSeason: Int?, onSeasonChange: (Int) -> Unit,
    focusRequester: FocusRequester, error: String?, modifier: Modifier, changed: Int, changed1: Int, changed2: Int,
    composer: Composer?, flags: Int,
) = invokeComposable(composer, flags) {
    // Runs inside invokeComposable with the composer its caller supplies.
    val context = LocalContext.current
    val entries by remember { WatchProgress.mapFlow(context) }.collectAsState(emptyMap())
    val downloads by remember { Downloads.flow(context) }.collectAsState(emptyList())
    // For a movie, the selected season and each file's season are both null, so every file
    // matches.
    val rows = detail.episodes.filter { it.season == selectedSeason }
    // New focus requesters are made whenever the row list changes, one per row.
    val rowFocus = remember(rows) { rows.map { FocusRequester() } }
    // Focus moves to Play once rows first appear. requestFocus throws when its requester isn't
    // attached yet, hence runCatching.
    LaunchedEffect(rows.isNotEmpty()) { if (rows.isNotEmpty()) runCatching { focusRequester.requestFocus() } }
    Box(modifier.background(K.bg)) {
        detail.backdropPath?.let {
            // The backdrop fills the page at 25% opacity behind the text.
            AsyncImage(client.posterUrl(it), null, loader, Modifier.fillMaxSize().alpha(0.25f), contentScale = ContentScale.Crop)
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(K.gutter), Arrangement.spacedBy(12.dp)) {
            Text(detail.title, color = K.textPrimary, style = K.section)
            detail.description?.let { Text(it, color = K.textMuted, style = K.body) }
            error?.let { Text(it, color = K.accent, style = K.body) }
            // Shown while there is no error and the detail has no files, including before it
            // loads.
            if (error == null && detail.episodes.isEmpty()) Text("Loading…", color = K.textFaint, style = K.body)
            if (rows.isNotEmpty()) {
                // A title counts as a series when it has season labels, and then the button plays
                // every row of the season.
                val series = labels.isNotEmpty()
                TextButton(if (series) "Play all" else "Play", focusRequester) { if (series) onPlayAll(rows) else onPlay(rows.first()) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                labels.forEach { (s, text) ->
                    val watched = watchedCounts[s]?.takeIf { it > 0 }?.let { "  ·  $it watched" } ?: ""
                    TextButton(text + watched, selected = s == selectedSeason) { onSeasonChange(s) }
                }
            }
            // Each row gets the download whose request id is the file's id and the file's watch
            // entry, if any.
            rows.forEachIndexed { i, ep ->
                EpisodeRowLambda(
                    ep, { onSelect(ep) }, Modifier.fillMaxWidth(), rowFocus[i], downloads.firstOrNull { it.request.id == ep.id },
                    entries[ep.id], { onDownload(ep) }, { Downloads.remove(context, ep.id) }, { onMarkWatched(ep, false) },
                    { onMarkWatched(ep, true) }, 0, 0,
                ).invoke(currentComposer, 0)
            }
        }
    }
}

/** Runs one file's row with its progress and actions. */
internal fun runEpisodeRow(
    episode: Episode, onPlay: () -> Unit, modifier: Modifier, focusRequester: FocusRequester, download: Download?,
    entry: WatchEntry?, onDownload: () -> Unit, onRemove: () -> Unit, onDelete: () -> Unit, onWatch: () -> Unit,
    changed: Int, changed1: Int, composer: Composer?, flags: Int,
) = invokeComposable(composer, flags) {
    // runEpisodeRow: the action shown on the download button follows the file's current download,
    // or its absence.
    val action = downloadActionFor(download)
    Row(modifier, Arrangement.spacedBy(10.dp), Alignment.CenterVertically) {
        FocusBox(onPlay, Modifier.weight(1f), focusRequester = focusRequester) { focused ->
            Column(Modifier.fillMaxWidth().background(if (focused) K.surfaceHi else K.surface).padding(12.dp), Arrangement.spacedBy(6.dp)) {
                Text(episodeName(episode) ?: episode.title ?: "Play", color = K.textPrimary, style = K.cardTitle)
                // The label and bar appear only after the file has been started.
                entry?.takeIf { it.started }?.let {
                    Text(watchedLabel(it, withEpisode = false), color = K.textMuted, style = K.eyebrow)
                    WatchBar(it.progress)
                }
            }
        }
        RowAction(action.icon, "Download: ${action.name}", onDownload)
        // A separate remove button appears only when a download exists and the main button doesn't
        // already remove it.
        if (download != null && action != DownloadAction.Remove) RowAction(Icons.Filled.Delete, "Remove download", onRemove)
        // Mark watched is offered until the entry is finished; Clear progress is offered whenever
        // there is an entry.
        if (entry?.finished != true) RowAction(Icons.Filled.Check, "Mark watched", onWatch)
        if (entry != null) RowAction(Icons.Filled.Clear, "Clear progress", onDelete)
    }
}

/**
 * A 44 dp square icon button whose background lightens when focused.
 */
@Composable
private fun RowAction(icon: ImageVector, label: String, onClick: () -> Unit) = FocusBox(onClick, Modifier.size(44.dp)) { focused ->
    Icon(icon, label, Modifier.fillMaxSize().background(if (focused) K.surfaceHi else K.surface).padding(10.dp), tint = K.textPrimary)
}

/**
 * Focus inverts the colors; a selected but unfocused button uses the lighter surface.
 */
@Composable
private fun TextButton(text: String, focusRequester: FocusRequester? = null, selected: Boolean = false, onClick: () -> Unit) =
    FocusBox(onClick, focusRequester = focusRequester) { focused ->
        val bg = if (focused) K.textPrimary else if (selected) K.surfaceHi else K.surface
        Text(text, Modifier.background(bg).padding(horizontal = 18.dp, vertical = 10.dp), color = if (focused) K.bg else K.textPrimary, style = K.body)
    }
