/*
 * Tests the overlays on the home screen. A helper menu opens only after a three-second hold of
 * select, and its items start settings or list all apps. A reset dialog takes one of two routes
 * depending on whether the Google TV home package is enabled. Back on the bare screen keeps the
 * activity running. Key presses are sent as raw DPAD_CENTER events and held by running the paused
 * main looper forward, so hold timing is measured on the looper's clock.
 */
package com.pellavan.home

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.requestFocus
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TV)
class OverlaysTest {
    @get:Rule
    val compose = ComposeRule()

    private fun gone(text: String) = compose.onNodeWithText(text).assertDoesNotExist()
    /**
     * Calls onBackPressed directly, not through a key event.
     */
    private fun ActivityScenario<MainActivity>.back() = onActivity { it.onBackPressed() }
    /**
     * Repeat 0 is the first down of a press, repeat 1 an auto-repeated down while held, and
     * ACTION_UP the release; the down and event times are 0.
     */
    private fun ActivityScenario<MainActivity>.select(repeat: Int = 0, action: Int = KeyEvent.ACTION_DOWN) =
        onActivity { it.dispatchKeyEvent(KeyEvent(0, 0, action, KeyEvent.KEYCODE_DPAD_CENTER, repeat)) }
    /**
     * Runs the paused main looper forward by that many seconds, running whatever was posted to
     * fire in that span.
     */
    private fun hold(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun openHelperMenu(home: ActivityScenario<MainActivity>) {
        // The parent of the node whose text contains a colon is given focus, so the select presses
        // go to it.
        compose.onNodeWithText(":", substring = true).onParent().requestFocus()
        // A two-second hold and release must not open the menu; the second hold lasts three
        // seconds and is never released.
        home.select(); hold(2); home.select(1); home.select(action = KeyEvent.ACTION_UP)
        gone("Helper menu") // released after two seconds
        home.select(); hold(3); home.select(1)
        compose.onNodeWithText("Helper menu").assertIsDisplayed()
    }

    @Test
    fun helperMenuOpensOnAThreeSecondHoldAndBackStepsOut() {
        installApp("com.a", "Alpha")
        val home = launchHome()
        openHelperMenu(home)
        clearStarted()
        // Each item is clicked with the menu open and checked by the intent it starts.
        compose.onNodeWithText("TV settings").performClick()
        assertEquals(Settings.ACTION_SETTINGS, started()!!.action)
        compose.onNodeWithText("USB debugging (to run the setup program again)").performClick()
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, started()!!.action)
        compose.onNodeWithText("All apps").performClick()
        // All apps replaces the home screen, whose title is then gone, with a list from which
        // Alpha can be launched.
        gone("Simple Senior TV Home")
        compose.onNodeWithText("Alpha").performClick()
        assertEquals("com.a", started()!!.component?.packageName)
        // The first back leaves All apps for the menu; the second closes the menu.
        home.back()
        compose.onNodeWithText("Helper menu").assertIsDisplayed()
        home.back()
        gone("Helper menu")
        openHelperMenu(home)
        compose.onNodeWithText("Close").performClick()
        gone("Helper menu")
    }

    @Test
    fun resetAsksFirstAndOpensTheGoogleTvHome() {
        val home = launchHome()
        // Opens the reset dialog and checks that "No, stay here" has focus once 100 ms of Compose
        // clock time have passed.
        fun ask() {
            compose.onNodeWithText("Reset to Google TV Home").performScrollTo().performClick()
            compose.mainClock.advanceTimeBy(100)
            compose.onNodeWithText("No, stay here").assertIsFocused()
        }
        // Three ways out are tried in turn: No, back, then Yes.
        ask()
        compose.onNodeWithText("The TV's regular home screen will open.").assertIsDisplayed()
        compose.onNodeWithText("No, stay here").performClick()
        gone("Go back to the Google TV home screen?")
        ask()
        home.back()
        gone("Go back to the Google TV home screen?")
        ask()
        clearStarted()
        compose.onNodeWithText("Yes, go to Google TV Home").performClick()
        // Yes starts an intent for the Google home package with only the HOME category.
        started()!!.let {
            assertEquals(Launch.GOOGLE_HOME, it.`package`)
            assertEquals(setOf(Intent.CATEGORY_HOME), it.categories)
        }

        // With that package installed as disabled and an onPause/onResume cycle after, Yes instead
        // opens the package's app details in Settings.
        installApp(Launch.GOOGLE_HOME, "Google TV", Intent.CATEGORY_HOME, false)
        home.resume()
        ask()
        compose.onNodeWithText("The TV's Settings will open", substring = true).assertIsDisplayed()
        compose.onNodeWithText("Yes, go to Google TV Home").performClick()
        started()!!.let {
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.action)
            assertEquals(Uri.parse("package:" + Launch.GOOGLE_HOME), it.data)
        }
    }

    @Test
    fun backOnTheBareHomeScreenKeepsItRunning() {
        val home = launchHome()
        home.back()
        // Back on the bare screen must leave the activity resumed and not finishing.
        assertEquals(Lifecycle.State.RESUMED, home.state)
        home.onActivity { assertFalse(it.isFinishing) }
        compose.onNodeWithText("Live TV").assertIsDisplayed()
    }
}
