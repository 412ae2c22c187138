/*
 * Drives PlaylistActivity and AddListActivity under Robolectric against the server that Stub
 * starts, and checks what ends up in Store. Each test first calls useList to reset Store and Repo,
 * then starts a screen and clicks or types by visible text. It uses waitFor until work done off
 * the main thread shows in the UI. When a screen hands off to another, the test checks next(),
 * which reads the intent Robolectric recorded as started without launching that activity.
 */
package com.lorrazo.player

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Activation, adding a list by hand and "Minhas listas", against the stand-in panel. */
@RunWith(RobolectricTestRunner::class)
class ListsTest {
    /**
     * Each test gets a new server process and temp data folder, because JUnit builds one instance
     * per test method; close tears both down after each test.
     */
    private val stub = Stub()
    @After fun close() = stub.close()

    @Test fun activationWaitsThenThePollFindsTheRegisteredLists() {
        // The panel points at the server, but this device's MAC is not registered yet, so the
        // first check must report it as not released.
        useList(null, stub.url)
        val act = start<PlaylistActivity>().get()
        act.click("Verificar agora")
        waitFor("not yet") { act.shows("Ainda não liberado") }
        // register writes the MAC into the server's data folder.
        stub.register(Store.mac)
        // This idles the main looper over 20 s of looper time, so the activity's poll can ask the
        // panel again and find the lists.
        settle(20_000)
        waitFor("loading") { act.isFinishing }
        assertEquals(LoadingActivity::class.java.name, act.next()!!.component!!.className)
        assertEquals(listOf("demo-xtream", "demo-m3u"), Store.lists.map { it.id })
        assertEquals("demo-xtream", Store.active!!.id)
        assertEquals(stub.url, Store.active!!.server)
    }

    @Test fun activationWithThePanelDownSaysNoConnection() {
        // No panel URL is given, so the default unreachable address is used: the check fails with
        // a connection error and no list is stored.
        useList(null)
        val act = start<PlaylistActivity>().get()
        act.click("Verificar agora")
        waitFor("no connection") { act.shows("Sem conexão com o servidor") }
        assertTrue(Store.lists.isEmpty())
    }

    @Test fun longPressOnTheMacAddsAnXtreamListOnlyWhenItsLoginWorks() {
        useList(null, stub.url)
        val act = start<PlaylistActivity>().get()
        act.click(Store.mac, long = true)
        val add = start<AddListActivity>(act.next()).get()
        add.type("Nome da lista", "Casa"); add.type("Usuário", "demo"); add.type("Senha", "errada")
        // The server field is still empty, so saving stops with the fill-all-fields message.
        add.click("Salvar")
        assertTrue(add.shows("Preencha todos os campos."))
        add.type("Servidor (http://host:porta)", stub.url)
        add.click("Salvar")
        waitFor("refusal") { add.shows("Usuário ou senha incorretos") }
        assertTrue(Store.lists.isEmpty())
        add.type("Senha", "demo")
        add.click("Salvar")
        waitFor("saved") { add.isFinishing }
        val pl = Store.lists.single()
        assertEquals(listOf("Casa", "xtream", stub.url, pl.id), listOf(pl.name, pl.type, pl.server, Store.activeId))
        // Only a working Xtream login sets an expiry, in dd/mm/yyyy form; the M3U test below
        // checks that it stays null.
        assertTrue(Store.expiry!!.matches(Regex("\\d\\d/\\d\\d/20\\d\\d")))
        assertEquals(LoadingActivity::class.java.name, add.next()!!.component!!.className)
    }

    @Test fun anM3uListNeedsOnlyItsUrl() {
        useList(null, stub.url)
        val add = start<AddListActivity>().get()
        add.click("M3U")
        add.type("Nome da lista", "Lista M3U"); add.type("URL da lista M3U", stub.m3u().url)
        add.click("Salvar")
        waitFor("saved") { add.isFinishing }
        assertEquals(listOf("m3u", stub.m3u().url), Store.lists.single().let { listOf(it.type, it.url) })
        assertNull(Store.expiry)
    }

    @Test fun myListsMarksTheActiveOneAndPickingAnotherDownloadsIt() {
        useList(null)
        // The lists are put straight into Store with no download, so the screen only renders them.
        // Clicking the inactive one makes it active and opens LoadingActivity.
        Store.lists = listOf(stub.xtream("a"), stub.m3u("b")); Store.activeId = "a"
        val act = start<PlaylistActivity>().get()
        settle()
        assertTrue(act.shows("Lista a") && act.shows("Lista b") && act.shows("● Em uso"))
        act.click("Lista b")
        assertEquals("b", Store.activeId)
        assertEquals(LoadingActivity::class.java.name, act.next()!!.component!!.className)
    }
}
