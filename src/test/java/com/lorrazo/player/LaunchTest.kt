package com.lorrazo.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test fun launcherOpensActivationWithTheMac() {
        val ctx = RuntimeEnvironment.getApplication()
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertTrue(main.isFinishing)
        val next = main.next()!!
        assertEquals(PlaylistActivity::class.java.name, next.component!!.className)
        val act = start<PlaylistActivity>(next).get()
        assertTrue(act.texts().toString(), act.shows(Store.mac))
        assertTrue(act.shows("Ative seu aparelho"))
    }

    /** R.java's hand-kept ids must name the same resources in the APK that aapt built. */
    @Test fun handWrittenIdsMatchTheBuiltResources() {
        val res = RuntimeEnvironment.getApplication().resources
        for (type in R::class.java.declaredClasses) for (f in type.declaredFields) {
            val id = f.getInt(null)
            assertEquals(type.simpleName, res.getResourceTypeName(id))
            assertEquals(f.name, res.getResourceEntryName(id).replace('.', '_'))
        }
    }
}
