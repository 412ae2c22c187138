/*
 * Tests Repo's parsing and caching directly, running its suspend calls inside runBlocking.
 * download fills Repo's category and item maps, and categories, byCategory and episodes read from
 * those maps. Data that was not downloaded is fetched from the server on request. forget empties
 * the in-memory maps, so any later read must come from the disk cache. The last test checks the
 * messages that Repo.checkXtream fails with.
 */
package com.lorrazo.player

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The catalog rules Repo rests on: Xtream rows, M3U lines and episode names, the disk cache, the login check. */
@RunWith(RobolectricTestRunner::class)
class RepoTest {
    private val stub = Stub()
    @After fun close() = stub.close()

    /**
     * Clears memory only; the disk cache that download wrote stays, and the cache test relies on
     * that.
     */
    private fun forget() { Repo.cats.clear(); Repo.items.clear(); Repo.perCat.clear(); Repo.m3uEps.clear() }

    @Test fun xtreamRowsBecomeItemsWithTheirStreamUrls() = runBlocking {
        useList(stub.xtream())
        Repo.download(Kind.LIVE)
        // Category order and names follow the server's rows.
        assertEquals(listOf("Notícias", "Esportes"), Repo.categories(Kind.LIVE).map { it.name })
        val live = Repo.byCategory(Kind.LIVE, "2")
        // Each item's num comes from the server row; category 2 holds two channels, numbered 3 and
        // 4.
        assertEquals(listOf(3 to "Esporte Total", 4 to "Arena"), live.map { it.num to it.name })
        assertEquals("${stub.url}/live/demo/demo/103.m3u8", live[0].url)
        val vod = Repo.byCategory(Kind.VOD, "10")[1] // not downloaded: asked per category
        // added is a Unix time in seconds and rating a float, both read from the server row.
        assertEquals(listOf("${stub.url}/movie/demo/demo/202.mkv", 1710000000L, 6.1f), listOf(vod.url, vod.added, vod.rating))
        val series = Repo.byCategory(Kind.SERIES, "20")
        assertEquals(listOf("Cidade Alta", "Sertão"), series.map { it.name })
        // Series rows carry no stream URL of their own; only their episodes do.
        assertNull(series[0].url)
    }

    @Test fun m3uLinesGiveNamesLogosGroupsAndSeriesEpisodes() = runBlocking {
        val web = MockWebServer()
        // The playlist mixes live, film and series entries, and one entry without any attributes
        // must still parse with no logo and no group.
        web.enqueue(MockResponse().setBody("""
            #EXTM3U
            #EXTINF:-1 tvg-id="a.br" tvg-logo="http://img/a.png" group-title="Abertos",Canal A
            http://h/live/u/p/1.ts
            #EXTINF:-1,Sem Grupo
            http://h/live/u/p/2.ts
            #EXTINF:-1 group-title="Séries",Show - S01 E02 - O Encontro
            http://h/series/u/p/12.mp4
            #EXTINF:-1 group-title="Séries",Show S10E01
            http://h/series/u/p/101.mp4
            #EXTINF:-1 group-title="Séries",Show S02E01
            http://h/series/u/p/21.mp4
            #EXTINF:-1 group-title="Filmes",Filme
            http://h/movie/u/p/9.mp4
            """.trimIndent()))
        useList(PlayList("w", "W", "m3u", url = web.url("/l.m3u").toString()))
        Repo.download(Kind.LIVE)
        val live = Repo.items[Kind.LIVE]!!
        assertEquals(listOf("Canal A", "Sem Grupo"), live.map { it.name })
        assertEquals(listOf("http://img/a.png", null), live.map { it.logo })
        // An entry without group-title lands in the Sem categoria category.
        assertEquals(listOf("Abertos", "Sem categoria"), Repo.categories(Kind.LIVE).map { it.name })
        assertEquals(listOf("Filme"), Repo.byCategory(Kind.VOD, "Filmes").map { it.name })
        // The three episode lines collapse into one show named Show, with its group as the
        // category.
        val show = Repo.items[Kind.SERIES]!!.single()
        assertEquals("Show" to "Séries", show.name to show.catId)
        val eps = Repo.episodes(show.id)
        // Both the "S01 E02" and "S10E01" forms parse. Episodes are sorted by season as a number,
        // so season 10 comes after season 2.
        assertEquals(listOf("1" to 2, "2" to 1, "10" to 1), eps.map { it.season to it.num })
        // Text after the second dash becomes the title; without it, the title defaults to Episódio
        // plus the episode number.
        assertEquals(listOf("O Encontro", "Episódio 1", "Episódio 1"), eps.map { it.title })
        web.shutdown()
    }

    @Test fun theDiskCacheServesTheCatalogAfterARestartWithTheServerGone() = runBlocking {
        useList(stub.m3u())
        Repo.download(Kind.LIVE)
        val before = Kind.values().map { Repo.categories(it) to Repo.items[it] }
        val sid = Repo.items[Kind.SERIES]!!.first { it.name == "Cidade Alta" }.id
        // The server process is killed and memory cleared, so every read below can only come from
        // disk.
        stub.close(); forget()
        assertEquals(before, Kind.values().map { Repo.categories(it) to Repo.items[it] })
        assertEquals(listOf("Piloto", "A Volta", "Recomeço", "Final"), Repo.episodes(sid).map { it.title })
        // Logo URLs are served from the cache as the server gave them, even with the server gone.
        assertEquals("${stub.url}/logo/101.png", Repo.byCategory(Kind.LIVE, "Notícias")[0].logo)
    }

    @Test fun checkXtreamRefusesWrongPasswordsAndInactiveAccounts() = runBlocking {
        // Returns the failure message, or null on success; the inner runBlocking lets runCatching
        // wrap the suspend call.
        fun fails(pl: PlayList) = runCatching { runBlocking { Repo.checkXtream(pl) } }.exceptionOrNull()?.message
        assertEquals("Usuário ou senha incorretos", fails(stub.xtream(pass = "x")))
        // An account that is not active fails with Conta plus its status.
        assertEquals("Conta Expired", fails(stub.xtream().copy(user = "antigo", pass = "antigo")))
        // Whatever is appended after the # becomes a URL fragment, so the login answer does not
        // parse.
        assertEquals("Resposta inválida do servidor", fails(stub.xtream().copy(server = "${stub.url}/api/version#")))
        assertEquals(null, fails(stub.xtream()))
    }
}
