/*
 * Checks under Robolectric that the built manifest and resources agree with the R identifiers the
 * code relies on. It covers the app label, icon, banner and a color, then the intents MainActivity
 * must answer, the one exported config receiver and the INTERNET permission.
 */
package com.pellavan.home

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.LayerDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun manifestAndResourcesMatchTheHandWrittenR() {
        val pm = ctx.packageManager
        val app = ctx.applicationInfo
        assertEquals("Simple Senior TV Home", pm.getApplicationLabel(app).toString())
        assertEquals(R.mipmap.ic_launcher, app.icon)
        assertEquals(R.drawable.banner, app.banner)
        assertTrue(ctx.getDrawable(R.drawable.banner) is BitmapDrawable)
        // The launcher icon has to load as a LayerDrawable with exactly two layers; a plain bitmap
        // would fail the cast.
        assertEquals(2, (ctx.getDrawable(R.mipmap.ic_launcher) as LayerDrawable).numberOfLayers)
        assertEquals("ic_launcher_foreground", ctx.resources.getResourceEntryName(R.drawable.ic_launcher_foreground))
        assertEquals(0xFFF2C14E.toInt(), ctx.getColor(R.color.logo_yellow))
        for (category in listOf(Intent.CATEGORY_HOME, Intent.CATEGORY_LEANBACK_LAUNCHER)) {
            // resolveActivity returns null when no activity matches, so the !! on the next line
            // turns a missing intent filter into a test failure.
            val found = pm.resolveActivity(Intent(Intent.ACTION_MAIN).addCategory(category), 0)
            assertEquals(MainActivity::class.java.name, found!!.activityInfo.name)
        }
        val receivers = pm.queryBroadcastReceivers(Intent(ConfigReceiver.ACTION_SET).setPackage(ctx.packageName), 0)
        // single() throws when zero or several receivers match, so this also proves the action has
        // exactly one handler.
        assertTrue(receivers.single().activityInfo.exported)
        assertTrue(pm.checkPermission(android.Manifest.permission.INTERNET, ctx.packageName) == PackageManager.PERMISSION_GRANTED)
    }
}
