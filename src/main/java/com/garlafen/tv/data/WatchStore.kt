/*
 * Declares the stored form of watch progress. This is the preferences DataStore named
 * watch_progress, its single string key ENTRIES, and the serializable wrapper holding a list of
 * WatchEntry.
 */
package com.garlafen.tv.data

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.serialization.Serializable

/** The stored form of [WatchProgress]'s entries. */
@Serializable
data class WatchEntryList(val items: List<WatchEntry>)

internal val Context.watchStore by preferencesDataStore(name = "watch_progress")
internal val ENTRIES = stringPreferencesKey("entries")
