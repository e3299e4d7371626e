/*
 * Runs the signed-in app. HomeScreen holds the library lists, the loading and error state, the
 * watch entries, and which title is opened or playing, and composes one of three things: the
 * player, the detail screen or the home content. Home content goes through HomeContentLambda to
 * runHomeContent and then HomeContent, which draws a section rail and a scrolling body. The
 * internal helpers turn the library and watch entries into searched, sorted, categorized,
 * recommended, resume and finished-count data. A lifecycle resume starts a reload, and the sync
 * action sends each local watch entry to the server in turn.
 */
package com.garlafen.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.ImageLoader
import coil.compose.AsyncImage
import com.garlafen.tv.data.ApiClient
import com.garlafen.tv.data.Downloads
import com.garlafen.tv.data.MediaItem
import com.garlafen.tv.data.Prefs
import com.garlafen.tv.data.ProgressSavePayload
import com.garlafen.tv.data.WatchEntry
import com.garlafen.tv.data.WatchProgress
import com.garlafen.tv.data.meta
import com.garlafen.tv.data.playableOffline
import com.garlafen.tv.ui.components.CarouselRow
import com.garlafen.tv.ui.components.CategoriesConfig
import com.garlafen.tv.ui.components.CategoryChip
import com.garlafen.tv.ui.components.CategoryFilterRow
import com.garlafen.tv.ui.components.CategoryOption
import com.garlafen.tv.ui.components.FocusBox
import com.garlafen.tv.ui.components.LogoBadge
import com.garlafen.tv.ui.components.MediaGrid
import com.garlafen.tv.ui.components.Section
import com.garlafen.tv.ui.components.SortMode
import com.garlafen.tv.ui.components.downloadActionFor
import com.garlafen.tv.ui.components.matchesCategory
import com.garlafen.tv.ui.components.perform
import com.garlafen.tv.ui.theme.K
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** The signed-in app: the home sections, an opened title, or what plays. */
@Composable
fun HomeScreen(api: ApiClient, prefs: Prefs) {
    val context = LocalContext.current
    // Remembered so one loader, with its cache, is shared by the detail screen and every carousel
    // across recompositions.
    val loader = remember { ImageLoader(context) }
    val scope = rememberCoroutineScope()
    // These four are kept as MutableState holders rather than delegated vars because they are
    // handed whole to reloadHome and setActiveSyncTitle, which need the holder and not a snapshot
    // of its value.
    val movies = remember { mutableStateOf(emptyList<MediaItem>()) }
    val series = remember { mutableStateOf(emptyList<MediaItem>()) }
    val error = remember { mutableStateOf<String?>(null) }
    val activeSyncTitle = remember { mutableStateOf<String?>(null) }
    // Starts true so the progress bar shows before the first reload finishes.
    var loading by remember { mutableStateOf(true) }
    var query by remember { mutableStateOf("") }
    var opened by remember { mutableStateOf<String?>(null) }
    var playing by remember { mutableStateOf<MediaItem?>(null) }
    // The flow is remembered so recomposition keeps collecting the same one; until it emits,
    // entries is empty, so recommendations, resume times and finished counts all start empty.
    val entries by remember { WatchProgress.flow(context) }.collectAsState(emptyList())
    // Keeps the home content's state while a title is open.
    val holder = rememberSaveableStateHolder()

    // Each call launches its own coroutine in the composition's scope, with loading bracketing the
    // reload so the bar shows only while it runs.
    val refresh: () -> Unit = {
        scope.launch {
            loading = true
            reloadHome(api, movies, series, error)
            loading = false
        }
    }
    val owner = LocalLifecycleOwner.current
    // Keyed on owner and api, so a new ApiClient registers a fresh observer. Whatever
    // HomeScreenDisposable returns is the effect's disposal.
    DisposableEffect(owner, api) {
        // A lifecycle observer added to an already resumed owner is brought up to the current
        // state, so it also receives ON_RESUME at once. That first event is what performs the
        // initial library load, and each later return to the app reloads again.
        val observer = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) refresh() }
        owner.lifecycle.addObserver(observer)
        HomeScreenDisposable(owner, observer)
    }
    // Back is intercepted only while something covers the home content. The player closes first,
    // then the detail screen; on the home content itself, Back falls through to the system.
    BackHandler(playing != null || opened != null) { if (playing != null) playing = null else opened = null }

    // Takes one snapshot of the local entries with first() and sends them one after another.
    // activeSyncTitle shows the title being sent. An IOException ends the loop and replaces the
    // title with the failure text; either way clearSyncTitleAfterDelay gets the holder afterwards.
    val onSync: () -> Unit = {
        scope.launch {
            try {
                for (e in WatchProgress.flow(context).first()) {
                    setActiveSyncTitle(activeSyncTitle, e.title)
                    api.saveProgress(ProgressSavePayload(e.id, e.positionSeconds, e.durationSeconds))
                }
            } catch (x: IOException) {
                setActiveSyncTitle(activeSyncTitle, "failed: ${x.message}")
            }
            clearSyncTitleAfterDelay(activeSyncTitle)
        }
    }

    // Delegated locals cannot be smart-cast, so playing and opened are copied into plain vals
    // before the null checks in the when.
    val play = playing
    val open = opened
    when {
        play != null -> PlayerScreen(api, play.id, play.title) { playing = null }
        // Detail playback builds a MediaItem with only an id and title, which is all the player
        // branch reads.
        open != null -> DetailScreen(api, open, loader, { id, title -> playing = MediaItem(id = id, title = title) }) { opened = null }
        else -> holder.SaveableStateProvider("home") {
            // all lists movies before series. It feeds both the recommendations and the 20 most
            // recently added titles, before any search filter.
            val all = movies.value + series.value
            // The search text set through onSearch filters movies and series here, before
            // HomeContent sees them. Recommendations and the recent row come from the unfiltered
            // list. signedIn is simply error being null, so any load error also shows the offline
            // line. The trailing zeros fill the three change masks.
            HomeContentLambda(
                searchItems(movies.value, query), searchItems(series.value, query),
                recommendedItems(all, entries.filter { it.started }.map { it.mediaId }.toSet()),
                resumeTimes(entries), finishedCounts(entries),
                all.sortedByDescending { it.addedAt }.take(20), loading, api, loader,
                { opened = it.id }, { playing = it }, { query = it }, refresh,
                error.value == null, error.value, activeSyncTitle.value, onSync, Section.Home, 0, 0, 0,
            ).invoke(currentComposer, 0)
        }
    }
}

/** Loads the library into movies and series; a failure's message goes to [error]. */
internal suspend fun load(
    client: ApiClient, movies: MutableState<List<MediaItem>>, series: MutableState<List<MediaItem>>, error: MutableState<String?>,
) {
    // partition puts items with isSeries true first. For example, [film A, show B, film C] gives
    // series [B] and movies [A, C]. A successful load also clears any earlier error.
    try {
        val (s, m) = client.listLibrary().partition { it.isSeries }
        movies.value = m
        series.value = s
        error.value = null
    } catch (e: Exception) {
        // Cancellation is rethrown so a cancelled scope still stops. Any other failure keeps the
        // old lists and stores the message, or toString when the message is null.
        if (e is CancellationException) throw e
        error.value = e.message ?: e.toString()
    }
}

internal fun setActiveSyncTitle(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Recent and Year sort newest first, and a missing year counts as 0, so undated titles go last.
 * AtoZ compares lowercase titles, so "alien" and "Alien" sort together.
 */
internal fun sortItems(items: List<MediaItem>, mode: SortMode): List<MediaItem> = when (mode) {
    SortMode.Recent -> items.sortedByDescending { it.addedAt }
    SortMode.AtoZ -> items.sortedBy { it.title.lowercase() }
    SortMode.Year -> items.sortedByDescending { it.year ?: 0 }
}

/**
 * The first option "all" counts every item. Then every industry and popular genre gets a count of
 * the items matchesCategory accepts, so one title can be counted under several categories.
 */
internal fun categoryOptions(items: List<MediaItem>): List<CategoryOption> =
    listOf(CategoryOption("all", "All", items.size)) +
        (CategoriesConfig.ALL_INDUSTRIES + CategoriesConfig.POPULAR_GENRES).map { c ->
            CategoryOption(c, c, items.count { matchesCategory(it, c) })
        }

/**
 * A blank query returns the same list. Otherwise the trimmed query is a case-insensitive substring
 * test: "  bat " matches "The Batman".
 */
internal fun searchItems(items: List<MediaItem>, query: String): List<MediaItem> =
    if (query.isBlank()) items else items.filter { it.title.contains(query.trim(), ignoreCase = true) }

/** Titles not started that share an industry or a genre with a started one. */
internal fun recommendedItems(items: List<MediaItem>, started: Set<String>): List<MediaItem> {
    // seen holds the started titles themselves; the filter below skips these, so nothing already
    // started is recommended. A title with industry Y and genres [Drama] qualifies if any started
    // title has industry Y or lists Drama. Input order is kept.
    val seen = items.filter { it.id in started }
    return items.filter { m ->
        m.id !in started && seen.any { s -> s.effectiveIndustry == m.effectiveIndustry || s.genres.any { it in m.genres } }
    }
}

/** Media id → when its latest resumable entry was saved. */
internal fun resumeTimes(entries: List<WatchEntry>): Map<String, Long> =
    entries.filter { it.resumable }.sortedBy { it.updatedAt }.associate { it.mediaId to it.updatedAt }

/**
 * Keeps only titles that have a resume time, newest first. A resume entry whose media is not in
 * items produces nothing.
 */
internal fun continueItems(items: List<MediaItem>, resume: Map<String, Long>): List<MediaItem> =
    items.filter { it.id in resume }.sortedByDescending { resume[it.id] }

/**
 * Counts finished entries per media id. A title with none is absent from the map, so the spotlight
 * shows no "watched" line for it.
 */
internal fun finishedCounts(entries: List<WatchEntry>): Map<String, Int> =
    entries.filter { it.finished }.groupingBy { it.mediaId }.eachCount()

/**
 * Runs HomeContent under invokeComposable with the given composer and flags. HomeContentLambda
 * calls this positionally, so the parameter order here and there must agree.
 */
internal fun runHomeContent(
    movies: List<MediaItem>, series: List<MediaItem>, recommendations: List<MediaItem>, resume: Map<String, Long>,
    watchedCounts: Map<String, Int>, recentItems: List<MediaItem>, loading: Boolean, client: ApiClient, loader: ImageLoader,
    onOpen: (MediaItem) -> Unit, onPlay: (MediaItem) -> Unit, onSearch: (String) -> Unit, onRefresh: () -> Unit,
    signedIn: Boolean, error: String?, activeSyncTitle: String?, onSync: () -> Unit, startSection: Section,
    changed: Int, changed1: Int, changed2: Int, composer: Composer?, flags: Int,
) = invokeComposable(composer, flags) {
    HomeContent(
        movies, series, recommendations, resume, watchedCounts, recentItems, loading, client, loader,
        onOpen, onPlay, onSearch, onRefresh, signedIn, error, activeSyncTitle, onSync, startSection,
    )
}

/**
 * The rail on the left picks the section. The body on the right shows a spotlight header for the
 * last focused title, a loading bar, any error with a Retry button, the offline note, the search
 * field, and then the selected section's rows, grid or list.
 */
@Composable
private fun HomeContent(
    movies: List<MediaItem>, series: List<MediaItem>, recommendations: List<MediaItem>, resume: Map<String, Long>,
    watchedCounts: Map<String, Int>, recentItems: List<MediaItem>, loading: Boolean, client: ApiClient, loader: ImageLoader,
    onOpen: (MediaItem) -> Unit, onPlay: (MediaItem) -> Unit, onSearch: (String) -> Unit, onRefresh: () -> Unit,
    signedIn: Boolean, error: String?, activeSyncTitle: String?, onSync: () -> Unit, startSection: Section,
) {
    val context = LocalContext.current
    // These four survive the detail and player screens through the SaveableStateProvider in
    // HomeScreen. startSection is read only when the state is first created.
    var section by rememberSaveable { mutableStateOf(startSection) }
    var query by rememberSaveable { mutableStateOf("") }
    var sort by rememberSaveable { mutableStateOf(SortMode.Recent) }
    var category by rememberSaveable { mutableStateOf("all") }
    // Keyed on section, so switching sections clears the spotlight until something new is focused.
    // The pair keeps the media id, which is used to look up watchedCounts.
    var spot by remember(section) { mutableStateOf<Pair<Spotlight, String>?>(null) }
    val progress by remember { WatchProgress.byMediaFlow(context) }.collectAsState(emptyMap())
    val focus = { m: MediaItem -> spot = Spotlight.of(m) to m.id }
    val all = movies + series

    Row(Modifier.fillMaxSize().background(K.bg)) {
        Column(
            Modifier.width(200.dp).fillMaxHeight().background(K.surface).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            LogoBadge(44.dp)
            Section.entries.forEach { s ->
                FocusBox({ section = s }, Modifier.fillMaxWidth().background(if (s == section) K.surfaceHi else K.surface)) {
                    Row(Modifier.padding(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Icon(s.icon, null, tint = if (s == section) K.accent else K.textMuted)
                        Text(s.label, color = K.textPrimary, style = K.body)
                    }
                }
            }
        }
        Column(
            Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            val pad = Modifier.padding(horizontal = K.gutter)
            // Nothing shows here until a card reports focus.
            spot?.let { (s, id) ->
                Box(Modifier.fillMaxWidth().height(240.dp)) {
                    (s.backdropPath ?: s.posterPath)?.let {
                        AsyncImage(client.posterUrl(it), null, loader, Modifier.fillMaxSize(), contentScale = ContentScale.Crop, alpha = 0.35f)
                    }
                    Column(pad.fillMaxWidth(0.6f)) {
                        Text(s.meta, color = K.textMuted, style = K.eyebrow)
                        Text(s.title, color = K.textPrimary, style = K.section)
                        s.description?.let { Text(it, color = K.textMuted, style = K.body, maxLines = 3) }
                        watchedCounts[id]?.let { Text("$it watched", color = K.accent, style = K.eyebrow) }
                    }
                }
            }
            if (loading) LinearProgressIndicator(pad.fillMaxWidth())
            if (error != null) {
                Row(pad, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text(error, color = K.accent, style = K.body)
                    Button(onRefresh) { Text("Retry") }
                }
            }
            // signedIn is false whenever HomeScreen has a load error, so this note appears
            // alongside the error row.
            if (!signedIn) Text("Offline: downloaded titles play from Downloads.", pad, K.textMuted)
            // The field holds its own saved text and also pushes each change up through onSearch.
            // HomeScreen then re-filters the movies and series lists passed back in.
            if (section in listOf(Section.Home, Section.Movies, Section.Series)) {
                OutlinedTextField(query, { query = it; onSearch(it) }, pad, label = { Text("Search") }, singleLine = true)
            }
            when (section) {
                // Continue watching is built here from the already filtered all and the resume
                // map. Recently added and Recommended are passed in unfiltered.
                Section.Home -> listOf(
                    "Continue watching" to continueItems(all, resume), "Recently added" to recentItems,
                    "Recommended" to recommendations, "Movies" to movies, "Series" to series,
                ).forEach { (title, items) -> CarouselRow(title, items, client, loader, onOpen, focus, progress = progress) }
                // Watching reads its own flows instead of the library lists. Focusing a card maps
                // it back through byId, so the spotlight uses the watching entry and its mediaId.
                Section.Watching -> {
                    val items by remember { WatchProgress.watchingFlow(context) }.collectAsState(emptyList())
                    val entries by remember { WatchProgress.mapFlow(context) }.collectAsState(emptyMap())
                    val byId = items.associateBy { it.id }
                    // The empty message is shown, but the Resume row is still composed, with an
                    // empty list.
                    if (items.isEmpty()) Text("Nothing to resume", pad, K.textFaint)
                    CarouselRow("Resume", items.map { MediaItem(id = it.id, title = it.title, posterPath = it.posterPath) },
                        client, loader, onPlay, { m -> byId[m.id]?.let { spot = Spotlight.of(it) to it.mediaId } }, progress = entries)
                }
                Section.Movies, Section.Series, Section.Categories -> {
                    // Categories gets the category filter; Movies and Series get one chip per sort
                    // mode, with the current mode marked.
                    if (section == Section.Categories) CategoryFilterRow(categoryOptions(all), category, { category = it.id })
                    else Row(pad, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        SortMode.entries.forEach { m -> CategoryChip(m.label, 0, m == sort, { sort = m }) }
                    }
                    // Inside this branch, else can only mean Categories, so that grid filters the
                    // whole library by the chosen category.
                    val items = when (section) {
                        Section.Movies -> sortItems(movies, sort)
                        Section.Series -> sortItems(series, sort)
                        else -> all.filter { matchesCategory(it, category) }
                    }
                    MediaGrid(items, client, loader, onOpen, focus, progress = progress)
                }
                // Each download gets two focusable boxes. The wide one plays the title and sets
                // the spotlight when focused. The small one runs the action that downloadActionFor
                // chose for it.
                Section.Downloads -> {
                    val downloads by remember { Downloads.flow(context) }.collectAsState(emptyList())
                    if (downloads.isEmpty()) Text("No downloads", pad, K.textFaint)
                    downloads.forEach { d ->
                        val action = downloadActionFor(d)
                        Row(pad, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Playback starts only when the download is playableOffline; otherwise
                            // activating the box does nothing.
                            FocusBox(
                                { if (d.playableOffline) onPlay(MediaItem(id = d.request.id, title = d.meta.title)) },
                                Modifier.weight(1f).background(K.surface), { spot = Spotlight.of(d) to d.request.id },
                            ) {
                                Column(Modifier.padding(12.dp)) {
                                    Text(d.meta.title, color = K.textPrimary, style = K.cardTitle)
                                    Text(Spotlight.of(d).meta, color = K.textMuted, style = K.eyebrow)
                                }
                            }
                            FocusBox({ action.perform(context, d.request.id) { d.request } }) {
                                Icon(action.icon, action.name, Modifier.padding(12.dp), tint = K.textPrimary)
                            }
                        }
                    }
                }
                Section.Settings -> SettingsSection(client, activeSyncTitle, onSync)
            }
        }
    }
}
