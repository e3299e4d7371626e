/*
 * Wraps the media server's HTTP API. Each call builds its URL from the stored server address, a
 * path and the device key as a query parameter. It runs the request on the IO dispatcher and
 * throws ServerException on a non-2xx status. Otherwise it returns the body text, which the typed
 * methods decode with a lenient Json. A call sends GET when it has no body and POST with JSON when
 * it has one. One OkHttpClient is shared by every instance.
 */
package com.garlafen.tv.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** A non-2xx answer from the server. */
class ServerException(val status: Int, message: String) : IOException(message)

/** The media server's API; the device key goes with every request as the `key` parameter. */
class ApiClient(val credentials: Credentials) {
    /**
     * Unknown fields in the server's JSON are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private fun url(path: String): HttpUrl = credentials.serverUrl.toHttpUrl().newBuilder()
        .addPathSegments(path).addQueryParameter("key", credentials.deviceKey).build()

    /**
     * Body null gives a GET; any body, even an empty one, gives a POST.
     */
    private suspend fun call(path: String, body: String? = null): String = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url(path))
            .apply { if (body != null) post(body.toRequestBody("application/json".toMediaType())) }.build()
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // The message keeps the status and at most the first 200 characters of the answer.
            // ServerException is an IOException, so a caller catching only IOException also
            // catches it.
            if (!response.isSuccessful) throw ServerException(response.code, "Server answered ${response.code}: ${text.take(200)}")
            text
        }
    }

    suspend fun listLibrary(): List<MediaItem> = json.decodeFromString(call("api/library"))

    suspend fun detail(id: String): MediaDetail = json.decodeFromString(call("api/media/$id"))

    /** Posters and backdrops. */
    fun posterUrl(path: String): String = url("api/images/" + path.trimStart('/')).toString()

    /**
     * The key is in the URL itself, so a player or downloader can fetch the stream without extra
     * headers.
     */
    fun streamUrl(fileId: String): String = url("api/stream/$fileId").toString()

    suspend fun progress(id: String): ProgressResponse = json.decodeFromString(call("api/progress/$id"))

    suspend fun saveProgress(payload: ProgressSavePayload) {
        call("api/progress", json.encodeToString(ProgressSavePayload.serializer(), payload))
    }

    /** Tells the server this device is on, and what it plays. */
    suspend fun heartbeat(info: TvDeviceInfo, now: NowPlaying?, positionSeconds: Double) {
        val body = buildJsonObject {
            put("deviceId", info.deviceId)
            put("name", info.name)
            put("appVersion", info.appVersion)
            put("mediaId", now?.mediaId)
            put("title", now?.title)
            put("playing", now?.playing ?: false)
            // With nothing playing, mediaId and title go as JSON null and playing as false.
            put("positionSeconds", positionSeconds)
        }
        call("api/heartbeat", body.toString())
    }

    /**
     * Shared across ApiClient instances, so a new client per session reuses one connection pool.
     */
    private companion object {
        val http = OkHttpClient()
    }
}
