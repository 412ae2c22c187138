/*
 * Exercises PlayerActivity's ExoPlayer setup and its controls, using Intents that carry url, title
 * and key, and optionally resumeMode or zap. Every test starts from an Xtream list on Stub's
 * server. It finds the PlayerView and its ExoPlayer by walking the view tree, then checks player
 * state, Store values, dialogs, toasts or the next started activity. Saved positions are keyed by
 * strings such as VOD:201 or EP:3101. They are written through Store.savePos together with the
 * total duration, so Store can apply its keep rules.
 */
package com.lorrazo.player

import android.content.Intent
import android.media.AudioManager
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.appcompat.app.AlertDialog
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** PlayerActivity: media item, resume, position rules, HLS→TS, resize, OK, external players, swipes, quality. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val stub = Stub()
    /**
     * An MP4 that loads and reports a duration; it is used where the player must actually become
     * ready.
     */
    private val film get() = "${stub.url}/movie/demo/demo/201.mp4"
    private val still get() = "${stub.url}/live/demo/demo/101.ts" // never ready: the position stays where it is put
    @After fun close() = stub.close()
    @Before fun list() = useList(stub.xtream(), stub.url)

    /**
     * resumeMode is only added when given, so by default the resume prompt decides. The tests pass
     * 1 to resume and 2 to start over without a prompt.
     */
    private fun player(url: String = film, resumeMode: Int? = null) = start<PlayerActivity>(
        Intent().putExtra("url", url).putExtra("title", "Resgate Final").putExtra("key", "VOD:201")
            .apply { resumeMode?.let { putExtra("resumeMode", it) } }).get()
    /**
     * The first PlayerView in the window; its player is cast to ExoPlayer for the tests below.
     */
    private val PlayerActivity.view get() = views().filterIsInstance<PlayerView>().first()
    private val PlayerActivity.exo get() = view.player as ExoPlayer

    @Test fun theIntentsUrlPlaysAndTheResumeChoiceSeeksAsLabelled() {
        assertEquals(film, player().exo.currentMediaItem!!.localConfiguration!!.uri.toString())
        // 125 000 ms of 6 000 000 is inside the kept range, so opening the title afterwards asks
        // where to start; 125 s formats as 2:05.
        Store.savePos("VOD:201", 125_000, 6_000_000)
        for ((button, pos) in listOf(AlertDialog.BUTTON_POSITIVE to 125_000L, AlertDialog.BUTTON_NEGATIVE to 0L)) {
            val act = player(still)
            val ask = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(ask.isShowing)
            assertFalse(act.exo.playWhenReady) // held behind the prompt until a choice
            assertEquals("Continuar de 2:05", ask.getButton(AlertDialog.BUTTON_POSITIVE).text)
            // The short settle lets the seek from the click reach the player; because the still
            // URL never becomes ready, currentPosition holds the seek target.
            ask.getButton(button).performClick(); settle(10)
            assertEquals(pos, act.exo.currentPosition)
        }
        assertEquals(125_000L, player(still, resumeMode = 1).exo.currentPosition)
        assertEquals(0L, player(still, resumeMode = 2).exo.currentPosition)
    }

    @Test fun positionsAreKeptFromOneMinuteTo95PercentAndNeverWhileZapping() {
        // 59 s is under the one-minute floor, so posOf reads 0.
        Store.savePos("VOD:201", 59_000, 6_000_000)
        assertEquals(0L, Store.posOf("VOD:201"))
        // 5 800 000 of 6 000 000 is about 96.7 %, over 95 %, so this position is dropped too.
        Store.savePos("VOD:201", 5_800_000, 6_000_000)
        assertEquals(0L, Store.posOf("VOD:201"))
        // Half of the duration is kept, and progressOf returns 0.5.
        Store.savePos("VOD:201", 3_000_000, 6_000_000)
        assertEquals(0.5f, Store.progressOf("VOD:201"))
        // With zap -1 the film plays normally and its position is saved; with zap 0, playback
        // comes from zapping, and the 61 s position must not be kept.
        for ((url, key, zap) in listOf(Triple(film, "VOD:201", -1), Triple("${stub.url}/series/demo/demo/3101.mp4", "EP:3101", 0))) {
            val run = start<PlayerActivity>(Intent().putExtra("url", url).putExtra("key", key).putExtra("zap", zap))
            waitFor("duration") { run.get().exo.duration > 0 }
            run.get().exo.apply { pause(); seekTo(61_000) }
            // Pausing and then stopping the activity is what saves the position; 61 000 ms is just
            // past the one-minute floor.
            run.pause().stop()
            assertEquals(if (zap < 0) 61_000L else 0L, Store.posOf(key))
        }
    }

    @Test fun aFailingHlsStreamRetriesOnceAsTsThenShowsTheError() {
        // Id 999 does not play. The player retries once with the .m3u8 suffix swapped for .ts and
        // then shows the error, so the last media item is the .ts URL.
        val act = player("${stub.url}/live/demo/demo/999.m3u8")
        waitFor("error") { act.shows("Não foi possível reproduzir agora.") }
        assertEquals("${stub.url}/live/demo/demo/999.ts", act.exo.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    @Test fun menuCyclesTheResizeModesAndOkShowsTheName() {
        val act = player()
        act.view.hideController()
        // With the controller hidden, OK brings up the title overlay.
        act.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null)
        assertTrue(act.texts().contains("Resgate Final"))
        // Each MENU press moves to the next resize mode, in the order fill, zoom, fit, and shows
        // that mode's label.
        for ((label, mode) in listOf("Preencher" to AspectRatioFrameLayout.RESIZE_MODE_FILL,
                "Zoom" to AspectRatioFrameLayout.RESIZE_MODE_ZOOM, "Ajustar à tela" to AspectRatioFrameLayout.RESIZE_MODE_FIT)) {
            act.onKeyDown(KeyEvent.KEYCODE_MENU, null)
            assertTrue(act.shows(label) && act.view.resizeMode == mode)
        }
    }

    @Test fun anExternalPlayerGetsTheUrlOrFallsBackToTheInternalOne() {
        // With an external player chosen, the stream URL goes to that app's package as the intent
        // data, and the activity finishes.
        Store.player = "vlc"
        val handed = player()
        val out = handed.next()!!
        assertEquals(listOf("org.videolan.vlc", film), listOf(out.`package`, out.dataString))
        assertTrue(handed.isFinishing)
        Store.player = "mx"
        // checkActivities(true) makes Robolectric refuse intents that no installed app resolves.
        // The second external player is therefore missing, so the activity toasts, uses the
        // internal player and writes that choice back to Store.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        player()
        assertEquals("Player externo não instalado. Usando o player Viplus.", ShadowToast.getTextOfLatestToast())
        assertEquals("interno", Store.player)
    }

    @Test fun onAPhoneVerticalSwipesSetBrightnessOnTheLeftAndVolumeOnTheRight() {
        Store.deviceMode = "mobile"
        val act = player()
        val w = act.window.decorView.width.toFloat(); val h = act.window.decorView.height.toFloat()
        val audio = act.getSystemService(AudioManager::class.java)!!
        // Volume starts at 0, so reaching the maximum proves the right-side swipe raised it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        // Each swipe goes from 90 % to 10 % of the height, a full upward stroke; x picks the side,
        // where 20 % of the width is left and 80 % is right.
        fun swipe(x: Float) = listOf(MotionEvent.ACTION_DOWN to h * 0.9f, MotionEvent.ACTION_MOVE to h * 0.1f,
            MotionEvent.ACTION_UP to h * 0.1f).forEach { (a, y) ->
            act.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), a, x, y, 0))
        }
        swipe(w * 0.2f)
        // A full stroke on the left drives the window brightness to 1.0, its maximum.
        assertEquals(1f, act.window.attributes.screenBrightness)
        assertTrue(act.texts().contains("Brilho 100%"))
        swipe(w * 0.8f)
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test fun qualityModesCapTheVideoSize() {
        // hd caps the video height at 720 and eco at 480; max sets no cap and instead forces the
        // highest supported bitrate.
        for ((mode, height) in listOf("hd" to 720, "eco" to 480)) {
            Store.quality = mode
            assertEquals(height, player().exo.trackSelector!!.parameters.maxVideoHeight)
        }
        Store.quality = "max"
        assertTrue(player().exo.trackSelector!!.parameters.forceHighestSupportedBitrate)
    }
}
