/*
 * Covers DetailActivity and SeriesActivity on Stub's server with an Xtream list. Screens start
 * from Intents that hold kind, id, name and url. Each play button is checked through the extras of
 * the intent it starts. The key there is VOD: or EP: plus the id. The series flow runs from the
 * detail page to the episode list to the player. Positions saved in Store drive the resume labels
 * and the progress bar.
 */
package com.lorrazo.player

import android.content.Intent
import android.widget.ProgressBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The detail page (DetailActivity) and the series page (SeriesActivity) against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class TitlesTest {
    private val stub = Stub()
    @After fun close() = stub.close()
    @Before fun list() = useList(stub.xtream(), stub.url)

    private fun detail(kind: Kind, id: String, name: String, url: String?) = start<DetailActivity>(
        Intent().putExtra("kind", kind.name).putExtra("id", id).putExtra("name", name).putExtra("url", url)).get()
    /**
     * getIntExtra returns -1 when resumeMode is absent.
     */
    private fun Intent.extras() = listOf(getStringExtra("url"), getStringExtra("key"), getIntExtra("resumeMode", -1))

    @Test fun aFilmShowsTheServersInfoAndPlaysFromTheSavedPosition() {
        val url = "${stub.url}/movie/demo/demo/201.mp4"
        val act = detail(Kind.VOD, "201", "Resgate Final", url)
        // The details load in the background; once the plot shows, each line below must match one
        // whole text view.
        waitFor("details") { act.shows("Um piloto aposentado volta") }
        for (t in listOf("★ 7.4", "2021", "01:48:00", "Ação · Aventura", "Direção: Carla Souza\nElenco: Ana Lima, Bruno Costa"))
            assertTrue(t, act.texts().contains(t))
        act.click("Assistir")
        // With no saved position, the single play button sends resumeMode 0.
        assertEquals(listOf(url, "VOD:201", 0), act.next()!!.extras())
        act.click("Trailer")
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", act.next()!!.dataString)
        // From here on, no app resolves the trailer intent, so the screen must catch that and show
        // a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        act.click("Trailer")
        assertEquals("Nenhum app para abrir o trailer", ShadowToast.getTextOfLatestToast())
        act.click("Favoritar")
        assertTrue("VOD:201" in Store.favorites && act.shows("Favorito"))
        // With 125 s saved, a newly opened page offers two buttons: resume passes 1 and start over
        // passes 2, the values PlayerTest reads.
        Store.savePos("VOD:201", 125_000, 6_000_000)
        val again = detail(Kind.VOD, "201", "Resgate Final", url)
        again.click("Continuar de 2:05")
        assertEquals(listOf(url, "VOD:201", 1), again.next()!!.extras())
        again.click("Do início")
        assertEquals(listOf(url, "VOD:201", 2), again.next()!!.extras())
    }

    @Test fun withoutServerInfoTheTextSaysSoAndTheButtonsStillWork() {
        // With an M3U list, the info lookup for this title fails, yet playback still works with
        // key VOD:x.
        useList(stub.m3u())
        val act = detail(Kind.VOD, "x", "Filme", "${stub.url}/movie/demo/demo/203.mp4")
        waitFor("failure") { act.shows("Informações não disponíveis para este título.") }
        act.click("Assistir")
        assertEquals(listOf("${stub.url}/movie/demo/demo/203.mp4", "VOD:x", 0), act.next()!!.extras())
    }

    @Test fun aSeriesListsSeasonsInOrderAndPlaysAnEpisode() {
        val act = detail(Kind.SERIES, "301", "Cidade Alta", null)
        act.click("Ver episódios")
        val open = act.next()!!
        assertEquals(SeriesActivity::class.java.name, open.component!!.className)
        // 1 320 000 of 2 640 000 is 50 %, the only shown progress bar asserted below.
        Store.savePos("EP:3012", 1_320_000, 2_640_000)
        val series = start<SeriesActivity>(open).get()
        waitFor("episodes") { series.shows("4 episódios · 3 temporada(s)") }
        // Seasons are sorted as numbers, so 10 comes last.
        assertEquals(listOf("Temporada 1", "Temporada 2", "Temporada 10"), series.texts().filter { it.startsWith("Temporada") })
        assertEquals(listOf("1. Piloto  ·  00:45:00", "2. A Volta  ·  00:44:00"), series.texts().filter { it.contains(". ") && it.contains("·") })
        assertEquals(listOf(50), series.views().filterIsInstance<ProgressBar>().filter { it.isShown }.map { it.progress })
        // Switching season replaces the episode rows; the row text must match exactly, including
        // the double spaces around the dot.
        series.click("Temporada 10")
        settle()
        series.click("1. Final  ·  00:52:00")
        val play = series.next()!!
        assertEquals(listOf("${stub.url}/series/demo/demo/3101.mp4", "EP:3101", 0), play.extras())
        // The player title joins the show name with T plus the season and E plus the episode
        // number.
        assertEquals("Cidade Alta · T10 E1", play.getStringExtra("title"))
    }

    @Test fun aSeriesTheServerCannotAnswerShowsTheFailure() {
        // Id 999 makes the server answer 500, which the page reports.
        val series = start<SeriesActivity>(Intent().putExtra("id", "999").putExtra("name", "X")).get()
        waitFor("failure") { series.shows("Não foi possível carregar: Servidor respondeu 500") }
    }
}
