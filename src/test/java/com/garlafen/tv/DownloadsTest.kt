/*
 * Robolectric tests of the offline path. The first test downloads s1e5 from a StubServer, acting
 * as host by handing each started-service intent to TvDownloadService until the download index
 * reports completion. It then reads the whole file back from the cache with the server closed, and
 * removes the download. The second builds Download objects by hand to check metadata decoding, the
 * progress fraction, offline playability and the action offered for each state.
 */
package com.garlafen.tv

import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadProgress
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garlafen.tv.data.ApiClient
import com.garlafen.tv.data.Credentials
import com.garlafen.tv.data.DownloadMeta
import com.garlafen.tv.data.Downloads
import com.garlafen.tv.data.TvDownloadService
import com.garlafen.tv.data.fraction
import com.garlafen.tv.data.playableOffline
import com.garlafen.tv.ui.Spotlight
import com.garlafen.tv.ui.components.DownloadAction
import com.garlafen.tv.ui.components.downloadActionFor
import com.garlafen.tv.ui.components.perform
import com.garlafen.tv.data.downloadCacheReader
import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(AndroidJUnit4::class)
class DownloadsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Lazy, so one service instance is created on first use and receives every later intent.
     */
    private val service by lazy { Robolectric.buildService(TvDownloadService::class.java).create() }

    /** Does the host's part: runs the DownloadService on each intent the app sent, until [done]. */
    private fun serviceUntil(done: (Download?) -> Boolean, id: String): Download? {
        // A TV on a working network: the DownloadManager waits for validated connectivity.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        // Up to 600 rounds of about 50 ms each before the test fails.
        repeat(600) {
            // Robolectric does not run started services by itself. Each pending intent is
            // delivered by hand, then the main looper is drained so the manager's callbacks run.
            shadowOf(app).nextStartedService?.let { service.withIntent(it).startCommand(0, 1) }
            shadowOf(Looper.getMainLooper()).idle()
            // Read fresh from the index each round; it becomes null once removed, which the
            // removal wait relies on.
            val d = Downloads.manager(app).downloadIndex.getDownload(id)
            if (done(d)) return d
            Thread.sleep(50)
        }
        error("download $id did not get there")
    }

    @Test fun downloadPlaysOfflineThenRemoves() {
        val id = "s1e5"
        val meta = DownloadMeta("Echoes", "S2 · E2", "posters/s1.png", null)
        // The server closes when this block ends, so the read below can only be served from the
        // cache.
        val done = StubServer().use { stub ->
            val url = ApiClient(Credentials(stub.url, "test-key")).streamUrl(id)
            // With no existing download the chosen action builds its request through the lambda.
            downloadActionFor(null).perform(app, id) { Downloads.request(id, url, meta) }
            serviceUntil({ it?.state == Download.STATE_COMPLETED }, id)!!
        }
        assertEquals("Downloads", app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("downloads").name)
        assertEquals(DownloadAction.Remove, downloadActionFor(done))
        assertEquals("OFFLINE  ·  S2 · E2  ·  ON THIS DEVICE", Spotlight.of(done).meta)
        // The server is gone: the player's reader still gets the whole file from the cache.
        val source = downloadCacheReader(app, DefaultHttpDataSource.Factory(), cacheKey = id).createDataSource()
        val length = source.open(DataSpec(Uri.parse(done.request.uri.toString())))
        val bytes = ByteArray(64 * 1024)
        var read = 0L
        // Reads 64 KiB chunks until end of input, adding each count.
        while (true) source.read(bytes, 0, bytes.size).takeIf { it != C.RESULT_END_OF_INPUT }?.let { read += it } ?: break
        source.close()
        assertEquals(2_400_044L, read)
        // The total read must equal the length open reported.
        assertEquals(length, read)
        // Removing never builds a request, so the lambda fails the test if it is called.
        DownloadAction.Remove.perform(app, id) { error("no request") }
        serviceUntil({ it == null }, id)
        // The cache is keyed by the media id, so no key may remain after removal.
        assertFalse(Downloads.cache(app).keys.contains(id))
    }

    @Test fun rulesOfADownload() {
        val request = DownloadRequest.Builder("x", Uri.parse("http://h/x")).setData(DownloadMeta("T", null, null, null).encode()).build()
        // Arguments: content length 100, stop reason 1 only for STOPPED, failure reason 1 only for
        // FAILED, and the given percent.
        fun download(state: Int, percent: Float) = Download(request, state, 0, 0, 100, if (state == Download.STATE_STOPPED) 1 else 0, if (state == Download.STATE_FAILED) 1 else 0, DownloadProgress().apply { percentDownloaded = percent })
        assertEquals("T", DownloadMeta.decode(request.data).title)
        // Malformed or empty data decodes to the default meta instead of throwing.
        assertEquals(DownloadMeta(), DownloadMeta.decode("not json".toByteArray()))
        assertEquals(DownloadMeta(), DownloadMeta.decode(ByteArray(0)))
        val running = download(Download.STATE_DOWNLOADING, 42.7f)
        // 42.7 shows as 42: the percent is cut, not rounded.
        assertEquals("OFFLINE  ·  42% DOWNLOADED", Spotlight.of(running).meta)
        // fraction is the percent over 100: 42.7 gives 0.427.
        assertEquals(0.427f, running.fraction, 0.001f)
        // In the cases shown, downloading at 42.7% is playable, at 5% it is not, and a failed
        // download at 50% is not.
        assertTrue(running.playableOffline)
        assertFalse(download(Download.STATE_DOWNLOADING, 5f).playableOffline)
        assertFalse(download(Download.STATE_FAILED, 50f).playableOffline)
        assertEquals(DownloadAction.Pause, downloadActionFor(running))
        assertEquals(DownloadAction.Resume, downloadActionFor(download(Download.STATE_STOPPED, 5f)))
        assertEquals(DownloadAction.Retry, downloadActionFor(download(Download.STATE_FAILED, 5f)))
    }
}
