package com.lorrazo.player

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app as the launcher does, under Robolectric (its host here), follows the screens it
 * opens by itself and prints what the last one shows. Not in the normal test run (no Test suffix):
 * `mvn -q test -Dtest=StartApp`, with the stand-in server (stubs/server.py) on 127.0.0.1:8090.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun run() {
        val ctx = RuntimeEnvironment.getApplication()
        var act: Activity = Robolectric.buildActivity(MainActivity::class.java,
            ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)).setup().get()
        while (true) {
            settle(1500)
            val next = act.next() ?: break
            @Suppress("UNCHECKED_CAST")
            act = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        }
        println("== ${act.javaClass.simpleName}")
        act.texts().filter { it.isNotBlank() }.forEach(::println)
    }
}
