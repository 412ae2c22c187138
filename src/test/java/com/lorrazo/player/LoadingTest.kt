/*
 * Checks that LoadingActivity downloads the active list's catalog into Repo and then moves on to
 * MainActivity. An Xtream list shows one progress row per Kind, while an M3U list shows one
 * combined row. A server error shows retry and back buttons, and a retry that succeeds still
 * reaches the home screen.
 */
package com.lorrazo.player

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** LoadingActivity downloads the active list's catalog, with progress, failure and retry. */
@RunWith(RobolectricTestRunner::class)
class LoadingTest {
    private val stub = Stub()
    @After fun close() = stub.close()

    @Test fun xtreamDownloadsInThreeStepsThenOpensTheHome() {
        useList(stub.xtream())
        val act = start<LoadingActivity>().get()
        assertTrue(act.shows("Canais") && act.shows("Filmes") && act.shows("Séries"))
        // Back is ignored while the download runs, so the activity must still be open afterwards.
        act.onBackPressed()
        assertFalse(act.isFinishing)
        waitFor("home") { act.isFinishing }
        assertTrue(Kind.values().all { Repo.cached(it) })
        assertEquals(MainActivity::class.java.name, act.next()!!.component!!.className)
    }

    @Test fun m3uDownloadsEverythingInOneStep() {
        useList(stub.m3u())
        val act = start<LoadingActivity>().get()
        assertTrue(act.shows("Canais, filmes e séries"))
        waitFor("home") { act.isFinishing }
        assertTrue(Repo.cachedAll())
    }

    @Test fun aFailedDownloadOffersRetryAndTheRetryCountsItsMegabytes() {
        val web = MockWebServer()
        web.enqueue(MockResponse().setResponseCode(500))
        // Fetches the real M3U body once from Stub so MockWebServer can replay it: the first
        // request gets a 500 and the retry gets this body.
        val m3u = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(stub.m3u().url).build()).execute().body!!.string()
        // The body is throttled to 512 bytes every 150 ms, so the progress line can be caught
        // mid-transfer.
        web.enqueue(MockResponse().setBody(m3u).throttleBody(512, 150, java.util.concurrent.TimeUnit.MILLISECONDS))
        useList(PlayList("w", "W", "m3u", url = web.url("/get.php").toString()))
        val act = start<LoadingActivity>().get()
        waitFor("failure") { act.shows("Não foi possível baixar: Servidor respondeu 500") }
        assertTrue(act.shows("Voltar"))
        act.click("Tentar de novo")
        var sawMb = false
        // The progress line only shows while bytes arrive, so it is sampled on every poll; a body
        // this small reads as 0.0 MB.
        waitFor("home") { sawMb = sawMb || act.shows(" de 0.0 MB ·"); act.isFinishing }
        assertTrue(sawMb)
        assertEquals(MainActivity::class.java.name, act.next()!!.component!!.className)
        web.shutdown()
    }
}
