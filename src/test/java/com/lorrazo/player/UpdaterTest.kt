/*
 * Checks the app update flow started from the settings tile against Stub's panel. update resets
 * the lists, points the panel at the given URL, opens SettingsActivity and clicks the tile. The
 * outcome is either a dialog offering the download, which leads to an install intent once the APK
 * is saved under cacheDir/updates, or a toast.
 */
package com.lorrazo.player

import android.content.Intent
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Settings → "Atualizar aplicativo" against the stand-in panel. */
@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val stub = Stub()
    @After fun close() = stub.close()

    private fun update(panel: String): SettingsActivity {
        useList(null, panel)
        return start<SettingsActivity>().get().also { settle(); it.click("Atualizar aplicativo") }
    }

    @Test fun aNewerVersionIsOfferedDownloadedAndHandedToTheInstaller() {
        val act = update(stub.url)
        // The check runs off the main thread, so the offer counts only once its dialog is showing.
        waitFor("offer") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var install: Intent? = null
        // The download finishes in the background, so the test polls for the install intent.
        waitFor("installer") { install = act.next(); install != null }
        // The installer gets a content URI from the app's file provider with read permission
        // granted.
        assertEquals(listOf(Intent.ACTION_VIEW, "application/vnd.android.package-archive", "content"),
            listOf(install!!.action, install!!.type, install!!.data!!.scheme))
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertEquals("content://app.viplus.player.fileprovider/updates/update.apk", install!!.dataString)
        // The saved file must match the served APK byte for byte.
        assertArrayEquals(File("stubs/update.apk").readBytes(), File(act.cacheDir, "updates/update.apk").readBytes())
    }

    @Test fun theSameVersionIsUpToDate() {
        // Rewrites the panel data so the offered version code is 11, the same as the installed
        // version; an equal code is not offered as an update.
        File(stub.dir, "panel.json").writeText("""{"lists": {}, "version": {"code": 11, "name": "0.11", "file": "update.apk"}}""")
        update(stub.url)
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "Você já tem a versão mais recente (0.11)." }
    }

    @Test fun anUnreachablePanelIsReported() {
        update("http://127.0.0.1:1")
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "Não foi possível verificar atualizações agora." }
    }
}
