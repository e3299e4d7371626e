package com.garlafen.tv.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

/**
 * Progress store, keyed by file/episode id, kept in DataStore.
 */
object WatchProgress {
    /** Don't track barely-started plays. */
    const val MIN_TRACKED_SECONDS = 15.0

    // A file is "finished" once we're in the last ~2 minutes, or ~95%.
    private const val FINISHED_REMAINING_SECONDS = 120.0
    private const val FINISHED_FRACTION = 0.95

    // Keep the store bounded.
    private const val MAX_ENTRIES = 300

    private val json = Json {
        // Extra fields in stored data are ignored, so the entries still load rather than falling
        // back to empty.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * SupervisorJob keeps one failed save from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** All entries, newest first. */
    fun flow(context: Context): Flow<List<WatchEntry>> =
        context.applicationContext.watchStore.data.map { prefs ->
            decode(prefs[ENTRIES])
        }

    /** Entries indexed by id. */
    fun mapFlow(context: Context): Flow<Map<String, WatchEntry>> =
        flow(context).map { entries -> entries.associateBy { it.id } }

    /** Unfinished titles worth offering to resume, newest first. */
    fun watchingFlow(context: Context): Flow<List<WatchingItem>> =
        flow(context).map { entries -> entries.filter { it.resumable }.map { it.toWatchingItem() } }

    /**
     * Latest watch entry per media id, from the entries that actually have
     * one (started).
     */
    fun byMediaFlow(context: Context): Flow<Map<String, WatchEntry>> =
        flow(context).map { entries ->
            entries
                .filter { it.started }
                .sortedBy { it.updatedAt }
                .associateBy { it.mediaId } // later (newer) entries overwrite
        }

    /** Resume position for an id, or 0 if there's no real, unfinished progress. */
    suspend fun position(context: Context, id: String): Double {
        val entry = flow(context).first().firstOrNull { it.id == id } ?: return 0.0
        return if (!entry.finished) entry.positionSeconds else 0.0
    }

    /**
     * Saves the current position. [durationSeconds] becomes the known total duration
     * when provided, otherwise we keep the previous value.
     */
    suspend fun save(context: Context, id: String, positionSeconds: Double, durationSeconds: Double? = null) {
        // Returning early leaves any earlier position untouched, so seeking back near the start
        // keeps the old progress.
        if (positionSeconds < MIN_TRACKED_SECONDS) return
        update(context) { entries ->
            val existing = entries.firstOrNull { it.id == id }
            // Until remember supplies metadata, a new entry uses the id as its title.
            val base = existing ?: WatchEntry(id = id, mediaId = id, title = id)
            val updated = base.copy(
                positionSeconds = positionSeconds,
                durationSeconds = durationSeconds ?: existing?.durationSeconds,
                updatedAt = System.currentTimeMillis(),
            )
            entries.filterNot { it.id == id } + updated
        }
    }

    /**
     * Same as [save], but fire-and-forget on our own scope.
     */
    fun saveAsync(context: Context, id: String, positionSeconds: Double, durationSeconds: Double? = null) {
        // Only the application context is captured, so the coroutine never holds on to an
        // Activity.
        val appContext = context.applicationContext
        scope.launch { save(appContext, id, positionSeconds, durationSeconds) }
    }

    /**
     * Stores the metadata (title, context, ...) keeping any previous position.
     */
    suspend fun remember(context: Context, meta: WatchEntry) {
        update(context) { entries ->
            val existing = entries.firstOrNull { it.id == meta.id }
            // The position already stored wins over the one in meta.
            val updated = meta.copy(
                positionSeconds = existing?.positionSeconds ?: 0.0,
                durationSeconds = meta.durationSeconds ?: existing?.durationSeconds,
                updatedAt = System.currentTimeMillis(),
            )
            entries.filterNot { it.id == meta.id } + updated
        }
    }

    /** Clears progress for one id. */
    suspend fun clear(context: Context, id: String) {
        update(context) { entries -> entries.filterNot { it.id == id } }
    }

    /** Clears all progress. */
    suspend fun clearAll(context: Context) {
        context.applicationContext.watchStore.edit { it.remove(ENTRIES) }
    }

    /** Runs an update (newest `MAX_ENTRIES` kept, newest first), then saves it. */
    private suspend fun update(context: Context, block: (List<WatchEntry>) -> List<WatchEntry>) {
        // The decode runs inside edit, so the read, change and write happen as one step and
        // concurrent saves don't overwrite each other.
        context.applicationContext.watchStore.edit { prefs ->
            val updated = block(decode(prefs[ENTRIES]))
                .sortedByDescending { it.updatedAt }
                .take(MAX_ENTRIES)
            prefs[ENTRIES] = json.encodeToString(WatchEntryList.serializer(), WatchEntryList(updated))
        }
    }

    private fun decode(raw: String?): List<WatchEntry> {
        if (raw.isNullOrBlank()) return emptyList()
        // Unreadable JSON decodes to an empty list, so the next update writes back only its own
        // result and the old entries are lost.
        return runCatching { json.decodeFromString(WatchEntryList.serializer(), raw).items }
            .getOrDefault(emptyList())
            .sortedByDescending { it.updatedAt }
    }

    /**
     * Whether a position counts as watched-to-the-end. Without a known duration we
     * can't tell, so we keep it resumable.
     */
    internal fun isFinished(positionSeconds: Double, durationSeconds: Double?): Boolean {
        val d = durationSeconds ?: return false
        // A zero or negative duration would make "remaining" at most 120 for any position, so it
        // is treated as unknown.
        if (d <= 0) return false
        // Either rule marks the end. For 3000 s: 95% is 2850 and 120 s left is 2880, so 2850 wins.
        // For 600 s: 95% is 570 but 120 s left is 480, so 480 wins.
        return positionSeconds >= d * FINISHED_FRACTION || (d - positionSeconds) <= FINISHED_REMAINING_SECONDS
    }
}
