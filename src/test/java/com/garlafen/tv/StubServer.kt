package com.garlafen.tv

import android.content.Context
import com.garlafen.tv.data.Prefs
import java.io.Closeable
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.runBlocking

/** Runs stubs/server.py, the stand-in media server, on a free port. */
class StubServer(vararg val keys: String = arrayOf("test-key")) : Closeable {
    private val port = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port"
    private val process = ProcessBuilder("python3", "stubs/server.py", "$port", *keys).redirectErrorStream(true).start()

    init {
        process.inputStream.bufferedReader().readLine()
    }

    /** The body of a GET, with the first key. */
    fun get(path: String): String = URL("$url$path?key=${keys[0]}").readText()

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}

/** Stores credentials as a finished login does. */
fun signIn(context: Context, url: String, key: String = "test-key") = runBlocking { Prefs(context).save(url, key) }
