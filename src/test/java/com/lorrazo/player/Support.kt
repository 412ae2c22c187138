/*
 * Shared helpers for the Robolectric tests. Stub runs the server script as a child process, and
 * useList resets Store and Repo to one known list. The view helpers find, read, click and type
 * into views by their visible text. IO runs on real threads while the main looper only moves when
 * told to, so tests call settle or waitFor to let posted UI work run.
 */
package com.lorrazo.player

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.Closeable
import java.io.File
import java.nio.file.Files
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** Runs stubs/server.py on a free port over a copy of its data folder. */
class Stub : Closeable {
    /**
     * Each Stub works on its own copy of the stubs folder, so register and data edits leave the
     * original files and other tests alone.
     */
    val dir: File = Files.createTempDirectory("stub").toFile()
    private val proc: Process
    val url: String

    init {
        File("stubs").listFiles()!!.forEach { it.copyTo(File(dir, it.name)) }
        // Port 0 lets the server choose a free port.
        proc = ProcessBuilder("python3", "stubs/server.py", "--port", "0", "--data", dir.path).start()
        // readLine blocks until the server prints its first line, which gives the URL after
        // "listening on ".
        url = proc.inputStream.bufferedReader().readLine().substringAfter("listening on ")
    }

    fun register(mac: String) {
        // waitFor makes sure the MAC is written to the data folder before the test goes on.
        ProcessBuilder("python3", "stubs/server.py", "register", mac, "--data", dir.path).start().waitFor()
    }

    fun xtream(id: String = "x1", pass: String = "demo") = PlayList(id, "Lista $id", "xtream", server = url, user = "demo", pass = pass)
    fun m3u(id: String = "m1") = PlayList(id, "Lista $id", "m3u", url = "$url/get.php?username=demo&password=demo&type=m3u_plus")

    override fun close() { proc.destroy(); dir.deleteRecursively() }
}

/** Makes [pl] the only list, clears Repo, and points the panel at [panelUrl]. */
fun useList(pl: PlayList?, panelUrl: String = "http://127.0.0.1:1") {
    // expiry is cleared along with the lists, because only an Xtream login sets it.
    Store.lists = listOfNotNull(pl); Store.activeId = pl?.id; Store.expiry = null; Store.panel = panelUrl
    Repo.reset(); Repo.zapList = emptyList()
}

/** Idles the main looper until [cond] holds, while IO work runs on its threads. */
fun waitFor(what: String = "condition", ms: Long = 15_000, cond: () -> Boolean) {
    // The timeout counts real time, 15 s by default.
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        // Each round runs 50 ms of looper time, then sleeps 20 ms of real time so IO threads can
        // progress.
        settle(50)
        if (cond()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}

/**
 * Runs the main-looper tasks that fall due within ms, advancing the looper clock by that amount.
 */
fun settle(ms: Long = 400) { ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS) }

/**
 * Depth-first, with each parent before its children.
 */
fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
fun Activity.views() = views(window.decorView)
/**
 * Only TextViews currently shown count, so hidden screens and collapsed rows never match.
 */
fun Activity.texts() = views().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }
/**
 * A substring match, unlike click, which needs the exact text.
 */
fun Activity.shows(t: String) = texts().any { t in it }

/** Clicks the nearest clickable view around the text [t]. */
fun Activity.click(t: String, long: Boolean = false) {
    var v: View? = views().filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString() == t }
        ?: error("no \"$t\" in ${texts()}")
    // Climbs the parents until one handles the click, so a plain label inside a clickable row
    // still works.
    while (v != null && !(if (long) v.isLongClickable else v.isClickable)) v = v.parent as? View
    if (long) v!!.performLongClick() else v!!.performClick()
}

fun Activity.type(hint: String, value: String) =
    views().filterIsInstance<android.widget.EditText>().first { it.hint == hint }.setText(value)

/**
 * Takes the next started intent off the queue, so each call sees a newer one or null.
 */
fun Activity.next(): Intent? = shadowOf(this).nextStartedActivity

inline fun <reified T : Activity> start(intent: Intent? = null): ActivityController<T> =
    Robolectric.buildActivity(T::class.java, intent).setup()
