/*
 * Starts the home screen in the Robolectric TV configuration and checks it as a user sees it. It
 * covers the first start, chosen apps and labels after a resume, what each large button and tile
 * launches, tile colors that follow the app and not its position, and the reset of overlays and
 * focus on each resume. Saved changes show on screen only after scenario.resume().
 */
package com.pellavan.home

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TV)
class HomeScreenTest {
    @get:Rule
    val compose = ComposeRule()

    /**
     * Returns the node, so a caller can chain further checks such as assertIsFocused.
     */
    private fun shown(text: String) = compose.onNodeWithText(text).assertIsDisplayed()

    @Test
    fun firstStartShowsClockHuluButtonsAndTheHint() {
        launchHome()
        shown(SimpleDateFormat("EEEE, MMMM d", Locale.getDefault()).format(Date()))
        // The greeting changes with the time of day, so only its shared prefix is matched.
        compose.onNodeWithText("Good ", substring = true).assertIsDisplayed()
        shown("Live TV")
        shown("My Stuff")
        // With no picks saved, the tile area shows the empty-list hint.
        shown("No apps chosen yet. Use the setup program to choose them.")
    }

    @Test
    fun pickedAppsShowAfterTheNextResumeInOrderUnderTheirLabels() {
        val scenario = launchHome()
        val names = ('A'..'J').map { "App $it" }
        names.forEach { installApp("com.app.${it.last()}", it) }
        // Eleven picks in reverse order, the second not installed; J gets a custom label.
        val picks = names.reversed().map { "com.app.${it.last()}" }.toMutableList().apply { add(1, "com.absent") }
        setApps(picks.joinToString(","), "labels64" to labels64("com.app.J\tGrandkids"))
        scenario.resume()
        compose.onNodeWithText("No apps chosen yet", substring = true).assertDoesNotExist()
        val shownOrder = listOf("Grandkids") + names.reversed().drop(1).take(7)
        val top = shownOrder.map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.let { b -> b.top to b.left } }
        // Sorting by top and then left gives reading order, so the tiles must appear row by row,
        // left to right, in pick order.
        assertEquals(top.sortedWith(compareBy({ it.first }, { it.second })), top)
        compose.onNodeWithText("App B").assertDoesNotExist() // the tenth pick is past the nine
        // J's own name is gone because its custom label replaced it.
        compose.onNodeWithText("App J").assertDoesNotExist()
        compose.onNodeWithText("App C").performClick()
        started()!!.let {
            assertEquals("com.app.C", it.component?.packageName)
            // A tile opens its app through the TV launcher category only.
            assertEquals(setOf(Intent.CATEGORY_LEANBACK_LAUNCHER), it.categories)
        }
    }

    @Test
    fun tileColoursStayWhenThePicksAreReordered() {
        listOf("com.netflix.ninja", "com.x", "com.y").forEach { installApp(it, it) }
        setApps("com.netflix.ninja,com.x,com.y")
        val before = AppConfig.tiles(ctx).associate { it.id to it.color }
        setApps("com.y,com.x,com.netflix.ninja")
        // Each id keeps its color after the picks are reordered, so colors follow the app and not
        // the position.
        assertEquals(before, AppConfig.tiles(ctx).associate { it.id to it.color })
        assertEquals(3, before.values.toSet().size)
    }

    @Test
    fun providerButtonsOpenTheirAppsOrInput() {
        val scenario = launchHome()
        // The default provider's app is not installed, so the click shows the not-installed
        // message.
        compose.onNodeWithText("Live TV").performClick()
        shown("Hulu isn't installed on this TV.")
        // After 5.1 seconds of the test clock the message must have cleared.
        compose.mainClock.advanceTimeBy(5_100)
        compose.onNodeWithText("Hulu isn't installed on this TV.").assertDoesNotExist()
        installApp(Targets.HULU, "Hulu", Intent.CATEGORY_LAUNCHER)
        compose.onNodeWithText("My Stuff").performClick()
        // The provider app was installed with only the plain launcher category, so the launch uses
        // that category.
        assertEquals(setOf(Intent.CATEGORY_LAUNCHER), started()!!.categories)

        installApp(Targets.YOUTUBE_TV, "YouTube TV", Intent.CATEGORY_LEANBACK_LAUNCHER, true, "https://tv.youtube.com/live")
        setApps("", "provider" to "youtubetv")
        // The saved provider takes effect only after a resume, which swaps in its second button.
        scenario.resume()
        shown("Library")
        compose.onNodeWithText("Live TV").performClick()
        started()!!.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://tv.youtube.com/live", it.dataString)
            // Live TV opens the saved link as a VIEW intent limited to the provider's package.
            assertEquals(Targets.YOUTUBE_TV, it.`package`)
        }
        compose.onNodeWithText("Library").performClick() // no activity takes this link: the app opens
        assertEquals(Intent.ACTION_MAIN, started()!!.action)

        // The input is known while saving, so its label is stored with the pick.
        withTvInputs("com.tv/.Hdmi1" to "HDMI 1") { setApps("", "provider" to "cable", "input" to "com.tv/.Hdmi1") }
        scenario.resume()
        compose.onNodeWithText("Library").assertDoesNotExist()
        shown("Cable box on HDMI 1") // the label saved with the pick
        // Cable leaves a single large button.
        assertEquals(1, compose.onAllNodesWithText("Live TV").fetchSemanticsNodes().size)
        compose.onNodeWithText("Live TV").performClick()
        // The click opens the pass-through channel for the chosen input id.
        assertEquals(android.media.tv.TvContract.buildChannelUriForPassthroughInput("com.tv/.Hdmi1"), started()!!.data)
    }

    @Test
    fun eachResumeClosesOverlaysScrollsUpAndFocusesTheFirstButton() {
        val scenario = launchHome()
        // The reset button sits below the first screenful, so the test scrolls it into view first.
        compose.onNodeWithText("Reset to Google TV Home").performScrollTo().performClick()
        shown("Go back to the Google TV home screen?")
        scenario.resume()
        // Lets the effects started by the resume run before the overlay and focus are checked.
        compose.mainClock.advanceTimeBy(100)
        compose.onNodeWithText("Go back to the Google TV home screen?").assertDoesNotExist()
        shown("Live TV").assertIsFocused()
        // My Stuff is only fetched, not checked for display, because scrolling back to the top is
        // what brought the first button back.
        assertNotEquals(null, compose.onNodeWithText("My Stuff").fetchSemanticsNode())
    }
}
