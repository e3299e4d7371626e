/*
 * Runs a small HTTP server on a port the system picks, so a phone on the same network can fill in
 * the sign-in form. GET of any path returns the form. POST reads the server and key fields and
 * passes them to onLogin on the main thread. address gives the URL to type, built from the first
 * IPv4 address of an active non-loopback interface.
 */
package com.garlafen.tv.setup

import android.os.Handler
import android.os.Looper
import fi.iki.elonen.NanoHTTPD
import java.net.Inet4Address
import java.net.NetworkInterface

/** Lets a phone on the same network fill in the login form: GET / shows a form, POST / signs in with it. */
class TvSetupServer(private val onLogin: (serverUrl: String, deviceKey: String) -> Unit) : NanoHTTPD(0) {
    /** The address to open from a phone. */
    val address: String
        get() {
            // Which interface wins depends on the system's order; with none found the address
            // falls back to localhost. listeningPort is known only after the server has started.
            val host = NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }.firstOrNull { it is Inet4Address }?.hostAddress ?: "localhost"
            return "http://$host:$listeningPort/"
        }

    override fun serve(session: IHTTPSession): Response {
        if (session.method == Method.POST) {
            // NanoHTTPD fills parameters with the posted form fields only after parseBody has read
            // the body.
            session.parseBody(HashMap())
            // A missing field reaches onLogin as an empty string.
            val server = session.parameters["server"]?.firstOrNull().orEmpty()
            val key = session.parameters["key"]?.firstOrNull().orEmpty()
            // serve runs on a NanoHTTPD worker thread, so the callback is posted to the main
            // looper. The phone gets its answer without waiting for the sign-in to finish.
            Handler(Looper.getMainLooper()).post { onLogin(server, key) }
            return page("<p>Sent to the TV. Look at the TV screen.</p>")
        }
        return page(
            "<form method=post><p>Server address <input name=server size=40></p>" +
                "<p>Device key <input name=key size=40></p><p><button>Connect</button></p></form>",
        )
    }

    private fun page(body: String) =
        newFixedLengthResponse(Response.Status.OK, MIME_HTML, "<!doctype html><title>TV sign-in</title>$body")
}
