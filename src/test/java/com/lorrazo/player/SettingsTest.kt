/*
 * Drives SettingsActivity by tile label. pick clicks a tile, chooses a row by index in the
 * AlertDialog list that opens, and idles the looper so the choice is saved and the tile redrawn.
 * The first test checks Store values and tile texts after each choice; the second checks the
 * choices that start another screen.
 */
package com.lorrazo.player

import android.content.Intent
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Every SettingsActivity option writes Store and shows it on its tile. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Before fun list() = useList(PlayList("a", "A", "xtream", server = "http://127.0.0.1:1"))

    private fun SettingsActivity.pick(tile: String, index: Int) {
        click(tile)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it, index, index.toLong()) }
        settle()
    }

    @Test fun eachChoiceChangesStoreAndItsValueLine() {
        Store.toggleFav("VOD:1")
        val act = start<SettingsActivity>().get()
        settle()
        // One favorite was added before the screen started, so the favorites tile reads 1.
        for (t in listOf("1 lista(s) do provedor", "HLS (m3u8)", "Viplus (padrão)", "Automática (recomendado)", "24 px", "24 horas", "1 favorito(s)", "Instalada: 0.11"))
            assertTrue(t, act.shows(t))
        act.pick("Player", 1)
        act.pick("Qualidade", 1)
        // Index 7 in the subtitle size list is 30 px, as asserted below.
        act.pick("Tamanho da legenda", 7)
        act.pick("Formato da hora", 1)
        assertEquals(listOf("vlc", "hd", 30, false), listOf(Store.player, Store.quality, Store.subSize, Store.hour24))
        for (t in listOf("VLC", "Até 720p (mais estável)", "30 px", "12 horas")) assertTrue(t, act.shows(t))
        settle(1000)
        // With hour24 off, the clock text has a word after HH:MM.
        assertTrue(act.texts().any { it.matches(Regex("\\d\\d:\\d\\d \\S+")) })
        act.click("Limpar favoritos")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); settle()
        assertTrue(Store.favorites.isEmpty() && act.shows("0 favorito(s)"))
        act.click("Sobre")
        // The About dialog is searched through its window's view tree and must show this device's
        // MAC.
        assertTrue(views((ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView)
            .any { it is android.widget.TextView && Store.mac in it.text })
    }

    @Test fun liveFormatAndRefreshDownloadAgainAndDeviceTypeRestartsTheHome() {
        val act = start<SettingsActivity>().get()
        settle()
        act.pick("Formato do ao vivo", 1)
        // The new live format is saved, and LoadingActivity is started; the refresh tile below
        // starts it too.
        assertEquals("ts", Store.liveFormat)
        assertEquals(LoadingActivity::class.java.name, act.next()!!.component!!.className)
        act.click("Atualizar lista agora")
        assertEquals(LoadingActivity::class.java.name, act.next()!!.component!!.className)
        // Index 2 is mobile. The home screen is restarted with CLEAR_TOP and the settings screen
        // finishes.
        act.pick("Tipo de aparelho", 2)
        assertEquals("mobile", Store.deviceMode)
        val home = act.next()!!
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 && act.isFinishing)
    }
}
