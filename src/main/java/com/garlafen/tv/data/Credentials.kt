package com.garlafen.tv.data

/** Where the media server is and the key this device signs in with. */
data class Credentials(val serverUrl: String, val deviceKey: String)
