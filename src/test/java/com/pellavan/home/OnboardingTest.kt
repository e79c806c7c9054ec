/*
 * Tests the first-run flow of MainActivity: the style picker opens once and its choice is stored
 * in the audience preferences, and the question about another HOME app is asked once. It also
 * covers the one-time welcome toast, the trip to home settings when the role is lost, and remote
 * pings that bring the home screen forward. onboarded() writes the same preferences the picker
 * writes, so most tests skip the picker. started() and clearStarted() read the activity starts
 * each launch leaves behind.
 */
package com.pellavan.home

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TV)
class OnboardingTest {
    @get:Rule
    val compose = ComposeRule()

    /**
     * A getter over the current test's context; these are the preferences onboarded() writes.
     */
    private val audience get() = ctx.getSharedPreferences("audience", Context.MODE_PRIVATE)

    /**
     * Adds a second activity in the HOME category, the state these tests use for another app
     * holding the home role.
     */
    private fun otherHome() = installApp("com.other.home", "Other home", Intent.CATEGORY_HOME)

    private fun audienceOf(home: ActivityScenario<MainActivity>): Any? {
        var value: Any? = null
        // Reads the activity's private audience field by reflection. onActivity runs the block
        // before returning, so value is set when it is returned, and renaming that field makes
        // this throw.
        home.onActivity { value = MainActivity::class.java.getDeclaredField("audience").apply { isAccessible = true }.get(it) }
        return value
    }

    @Test
    fun firstLaunchOpensTheStylePickerOnce() {
        // With no preferences, the first launch must start StyleActivity.
        launchHome().close()
        assertEquals(StyleActivity::class.java.name, started()!!.component?.className)
        launch(StyleActivity::class.java).use { picker ->
            compose.onNodeWithText("Family").performClick()
            picker.onActivity { assertTrue(it.isFinishing) }
        }
        assertEquals("family", audience.getString("style", null))
        assertTrue(audience.getBoolean("onboarded", false))
        // Cleared so the null check below sees only the starts from the second launch.
        clearStarted()
        assertEquals(Audience.FAMILY, audienceOf(launchHome()))
        assertNull(started())
        // The stored style is matched regardless of case: FaMiLy still gives FAMILY.
        onboarded("FaMiLy")
        assertEquals(Audience.FAMILY, audienceOf(launchHome()))
        onboarded("founder")
        assertEquals(Audience.FOUNDER, audienceOf(launchHome()))
    }

    @Test
    fun anotherDefaultHomeIsAskedAboutOnce() {
        onboarded()
        otherHome()
        launchHome()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Show our remote menu when the TV turns on?", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The button's click is delivered through the main looper, so the looper is idled before
        // the started intent is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_HOME_SETTINGS, started()!!.action)
        // Reset so the check below sees only a dialog from the second launch.
        ShadowAlertDialog.reset()
        launchHome()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun defaultHomeIsWelcomedOnceAndALostRoleIsSentBack() {
        onboarded()
        launchHome().close()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Welcome! Rule #1: NEVER let anyone"))
        launchHome().close()
        // Still one toast after a second launch: the welcome is shown once.
        assertEquals(1, ShadowToast.shownToastCount())
        otherHome()
        clearStarted()
        launchHome()
        assertEquals("Let's go back to the remote control.", ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_HOME_SETTINGS, started()!!.action)
    }

    @Test
    fun aRemotePingBringsTheHomeScreenForward() {
        onboarded()
        // Built with Robolectric.buildActivity instead of launch, so ComposeRule does not track
        // it; use closes it instead.
        Robolectric.buildActivity(MainActivity::class.java).setup().use { home ->
            compose.onNodeWithText("Reset to Google TV Home").performScrollTo().performClick()
            // The reset dialog is left open, and starts are cleared so started() sees only what
            // the ping causes.
            clearStarted()
            RemoteBus.pings.tryEmit(Unit)
            compose.waitForIdle()
            val ping = started()!!
            assertEquals(MainActivity::class.java.name, ping.component?.className)
            val flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            // Masks to the three flags so that other flags set on the intent don't fail the test.
            assertEquals(flags, ping.flags and flags)
            // Delivering the ping's intent must close the open reset dialog.
            home.newIntent(ping)
            compose.onNodeWithText("Go back to the Google TV home screen?").assertDoesNotExist()

            // With another home present, a ping starts nothing.
            otherHome()
            RemoteBus.pings.tryEmit(Unit)
            compose.waitForIdle()
            assertNull(started())
        }
    }
}
