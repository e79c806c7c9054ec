/*
 * Drives ConfigReceiver through broadcasts and reads each answer as a pair of result code and
 * result data. The LIST action reports the current picks, provider, cable input, TV inputs, labels
 * and installable TV apps. The SET action saves picks, labels and provider, and the LICENSE action
 * validates and stores a license. Each SET replaces the previous labels.
 */
package com.pellavan.home

import android.app.Activity
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigReceiverTest {
    /**
     * Takes the result data of a LIST broadcast; the !! fails the test if the receiver gave no
     * data.
     */
    private fun list() = broadcast(ConfigReceiver.ACTION_LIST).second!!.lines()

    @Test
    fun listAnswersPicksProviderLabelsThenTvAppsByLabel() {
        installApp("com.zed", "zebra")
        installApp("com.android.tv.settings", "Settings")
        installApp("com.alpha", "Alpha\nTV")
        installApp("com.phone", "Phone only", android.content.Intent.CATEGORY_LAUNCHER)
        // Inputs are listed Hdmi1 first although given second, and newlines in labels become
        // spaces. Apps follow by label; the settings app and the app with only the plain launcher
        // category are left out.
        val lines = withTvInputs("com.tv/.Hdmi2" to "HDMI 2", "com.tv/.Hdmi1" to "HDMI\n1") { list() }
        assertEquals(
            listOf(
                "CURRENT=com.netflix.ninja,com.amazon.amazonvideo.livingroom,com.hulu.livingroomplus",
                "PROVIDER=hulu", "CABLEINPUT=", "#INPUT\tcom.tv/.Hdmi1\tHDMI 1\t0", "#INPUT\tcom.tv/.Hdmi2\tHDMI 2\t0",
                "com.alpha\tAlpha TV", "com.zed\tzebra",
            ),
            lines,
        )
        assertEquals(Activity.RESULT_OK, broadcast(ConfigReceiver.ACTION_LIST).first)
    }

    @Test
    fun setSavesPicksLabelsAndProvider() {
        // The ids are trimmed, and the empty and repeated ones are dropped, leaving a, b and c, so
        // the reply reports 3.
        assertEquals(Activity.RESULT_OK to "SAVED=3 PROVIDER=hulu", setApps(" a, b ,a,,c", "labels64" to labels64("a\tMy news\nb\t" + "x".repeat(30))))
        // This SET replaces the earlier labels. A blank label for a is not kept, so later only c's
        // label is listed.
        setApps("a,b,c", "labels64" to labels64("a\t  \nc\tMovies"))
        assertEquals("SAVED=0 PROVIDER=cable", setApps("", "provider" to "cable", "input" to "hdmi2").second)
        // The reply still says cable, so this provider value does not replace the saved one.
        assertEquals("SAVED=0 PROVIDER=cable", setApps("", "provider" to "netflix").second)
        // Ten picks are sent but CURRENT keeps only the first nine, a to i.
        setApps("a,b,c,d,e,f,g,h,i,j")
        assertEquals(
            listOf("CURRENT=a,b,c,d,e,f,g,h,i", "PROVIDER=cable", "CABLEINPUT=hdmi2", "#LABEL\tc\tMovies"),
            list(),
        )
        setApps("a", "labels64" to labels64("b\t" + "x".repeat(30)))
        // A 30-character label comes back cut to 24 characters, and it is kept for b even though b
        // is not picked.
        assertEquals("#LABEL\tb\t" + "x".repeat(24), list().last())
        setApps("a", "provider" to "youtubetv", "input" to "hdmi2")
        // Changing the provider clears the cable input even though an input was sent with it.
        assertEquals(listOf("PROVIDER=youtubetv", "CABLEINPUT="), list().subList(1, 3))
    }

    @Test
    fun setLicenseChecksTheShapesAndCanMakeACheckDue() {
        val prefs = ctx.getSharedPreferences("config", Context.MODE_PRIVATE)
        val id = "0123abcd-0123-abcd-0123-0123456789ab"
        // Each set breaks one rule: the key is too short, the key has spaces, the activation is
        // not in the id shape, the license id is one character too long, or the license id is
        // missing.
        val bad = listOf(
            arrayOf("key" to "short", "activation" to id, "license_id" to id),
            arrayOf("key" to "has space key", "activation" to id, "license_id" to id),
            arrayOf("key" to "GOODKEY-123", "activation" to "xyz", "license_id" to id),
            arrayOf("key" to "GOODKEY-123", "activation" to id, "license_id" to id + "0"),
            arrayOf("key" to "GOODKEY-123", "activation" to id),
        )
        for (extras in bad) {
            assertEquals(Activity.RESULT_CANCELED to "LICENSE=BAD", broadcast(ConfigReceiver.ACTION_LICENSE, *extras))
        }
        // None of the rejected broadcasts stored a key.
        assertNull(prefs.getString("licenseKey", null))
        // The key is padded with spaces here and is expected to be stored trimmed.
        val ok = arrayOf<Pair<String, Any>>("key" to " GOODKEY-123 ", "activation" to id, "license_id" to id)
        assertEquals(Activity.RESULT_OK to "LICENSE=OK", broadcast(ConfigReceiver.ACTION_LICENSE, *ok))
        assertEquals("GOODKEY-123", prefs.getString("licenseKey", null))
        assertEquals(id, prefs.getString("licenseId", null))
        assertFalse(LicenseCheck.due(ctx)) // licensed just now
        // Sending check_now with an otherwise valid license makes a check due at once.
        broadcast(ConfigReceiver.ACTION_LICENSE, *ok, "check_now" to true)
        assertTrue(LicenseCheck.due(ctx))
    }
}
