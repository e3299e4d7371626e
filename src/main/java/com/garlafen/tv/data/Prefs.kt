package com.garlafen.tv.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.prefsStore by preferencesDataStore(name = "prefs")
private val SERVER_URL = stringPreferencesKey("server_url")
private val DEVICE_KEY = stringPreferencesKey("device_key")
private val DEVICE_ID = stringPreferencesKey("device_id")
private val PIN = stringPreferencesKey("pin")

/** The app's settings: the sign-in, this device's id and the PIN. */
class Prefs(context: Context) {
    private val store = context.applicationContext.prefsStore

    /** Null unless both the address and the key are stored. */
    val credentials: Flow<Credentials?> = store.data.map { p ->
        val url = p[SERVER_URL]
        val key = p[DEVICE_KEY]
        if (url != null && key != null) Credentials(url, key) else null
    }
    val serverUrl: Flow<String?> = store.data.map { it[SERVER_URL] }
    val pin: Flow<String?> = store.data.map { it[PIN] }

    suspend fun save(serverUrl: String, deviceKey: String) {
        store.edit { it[SERVER_URL] = serverUrl; it[DEVICE_KEY] = deviceKey }
    }

    suspend fun saveServerUrl(url: String) {
        store.edit { it[SERVER_URL] = url }
    }

    /** A random id, made on first use and kept. */
    suspend fun getOrCreateDeviceId(): String {
        var id = ""
        store.edit { id = it[DEVICE_ID] ?: UUID.randomUUID().toString().also { new -> it[DEVICE_ID] = new } }
        return id
    }

    suspend fun savePin(pin: String?) {
        store.edit { if (pin == null) it.remove(PIN) else it[PIN] = pin }
    }

    /** Signs out: forgets the key; the device id stays. */
    suspend fun clear() {
        store.edit { it.remove(DEVICE_KEY) }
    }
}
