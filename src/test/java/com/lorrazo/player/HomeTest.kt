package com.lorrazo.player

import android.content.Intent
import android.view.KeyEvent
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The home (MainActivity) over a downloaded Xtream list from the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val stub = Stub()
    private val films = listOf("Resgate Final", "Bala Perdida", "A Casa do Lago")
    @After fun close() = stub.close()
    @Before fun download() = runBlocking {
        useList(stub.xtream(), stub.url)
        Kind.values().forEach { Repo.download(it) }
    }

    private fun home() = start<MainActivity>().get().also { a -> waitFor("home") { a.shows("Jornal 24h") } }
    private fun android.app.Activity.uri() =
        views().filterIsInstance<PlayerView>().first().player!!.currentMediaItem!!.localConfiguration!!.uri.toString()
    private fun android.app.Activity.shownFilms() = texts().filter { it in films }

    @Test fun eachTabListsTheServersCategoriesAndItems() {
        val act = home()
        assertTrue(act.shows("Notícias") && act.shows("Esportes") && act.shows("2  Canal Cidade"))
        waitFor("expiry in the footer") { act.shows("Vence em ") }
        act.click("Séries")
        waitFor("series") { act.shows("Cidade Alta") }
        assertTrue(act.shows("Séries Brasileiras") && act.shows("Sertão"))
        act.click("Filmes")
        waitFor("films") { act.shows("Bala Perdida") }
        act.click("Resgate Final")
        val detail = act.next()!!
        assertEquals(DetailActivity::class.java.name, detail.component!!.className)
        assertEquals(listOf("VOD", "201", "${stub.url}/movie/demo/demo/201.mp4"),
            listOf("kind", "id", "url").map { detail.getStringExtra(it) })
        assertEquals("VOD:201", Store.recent.first())
    }

    @Test fun aChannelPlaysInThePreviewWithItsEpgThenZapsInFullScreen() {
        val act = home()
        act.click("1  Jornal 24h")
        assertEquals("${stub.url}/live/demo/demo/101.m3u8", act.uri())
        waitFor("epg") { act.shows("A seguir") }
        val titles = listOf("Jornal da Manhã", "Economia Hoje", "Plantão")
        val now = titles.indexOfFirst { t -> act.texts().any { it.startsWith("Agora") && it.endsWith(t) } }
        assertTrue(act.texts().any { it.startsWith("A seguir") && it.endsWith(titles[(now + 1) % 3]) })
        act.click("Favoritar")
        assertTrue("LIVE:101" in Store.favorites && act.shows("Favorito"))
        act.click("1  Jornal 24h")
        val full = act.next()!!
        assertEquals(0, full.getIntExtra("zap", -1))
        assertEquals(listOf("101", "102"), Repo.zapList.map { it.id })
        val player = start<PlayerActivity>(full).get()
        player.views().filterIsInstance<PlayerView>().first().hideController() // up/down zap once the controls hide
        player.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, null)
        assertTrue(player.uri().startsWith("${stub.url}/live/demo/demo/102.") && player.shows("2  Canal Cidade"))
        assertEquals("LIVE:102", Store.recent.first())
        player.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, null)
        assertTrue(player.uri().startsWith("${stub.url}/live/demo/demo/101."))
    }

    @Test fun afterAnotherListIsDownloadedTheHomeShowsItsCatalog() {
        val home = start<MainActivity>()
        waitFor("home") { home.get().shows("Jornal 24h") }
        Store.lists = listOf(stub.xtream(), stub.m3u()); Store.activeId = "m1"; Repo.reset()
        runBlocking { Repo.download(Kind.LIVE) }
        home.newIntent(Intent(home.get(), MainActivity::class.java))
        waitFor("m3u catalog") { home.get().shows("Notícias · 2") }
        home.get().click("1  Jornal 24h")
        assertEquals("${stub.url}/live/demo/demo/101.ts", home.get().uri())
    }

    @Test fun favouritesRecentAndContinueWatchingListTheMarkedFilms() {
        Store.toggleFav("VOD:202")
        Store.pushRecent("VOD:203"); Store.pushRecent("VOD:201")
        Store.savePos("VOD:203", 600_000, 6_000_000)
        val act = home()
        act.click("Filmes")
        waitFor("films") { act.shows("Bala Perdida") }
        for ((category, expected) in listOf("Favoritos" to listOf("Bala Perdida"),
                "Vistos recentemente" to listOf("Resgate Final", "A Casa do Lago"),
                "Continuar assistindo" to listOf("A Casa do Lago"))) {
            act.click(category)
            waitFor(category) { act.shownFilms() == expected }
        }
    }

    @Test fun searchFiltersByNameAndEachSortOrdersTheResults() {
        val act = home()
        act.click("Filmes")
        act.click("Buscar")
        act.type("Buscar por nome", "BALA")
        waitFor("search") { act.shownFilms() == listOf("Bala Perdida") }
        act.type("Buscar por nome", "xyz")
        waitFor("empty search") { act.shows("Nada encontrado para “xyz”") }
        act.type("Buscar por nome", "a")
        waitFor("all films") { act.shownFilms() == films }
        for ((label, order) in listOf("A–Z" to listOf(2, 1, 0), "mais recentes" to listOf(1, 0, 2),
                "melhor avaliados" to listOf(2, 0, 1), "padrão" to listOf(0, 1, 2))) {
            act.click(act.texts().first { it.startsWith("Ordenar: ") })
            settle()
            assertEquals("Ordenar: $label", act.texts().first { it.startsWith("Ordenar: ") })
            assertEquals(order.map { films[it] }, act.shownFilms())
        }
    }
}
