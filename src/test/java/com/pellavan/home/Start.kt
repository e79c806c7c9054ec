package com.pellavan.home

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Not a test: "starts the app". Its name matches none of surefire's default includes, so
 * `mvn test` skips it; `mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false` runs it.
 * It launches MainActivity through the real manifest on a 1080p TV screen and prints what the home
 * screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class Start {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitForIdle()
        val texts = mutableListOf<String>()
        fun walk(n: SemanticsNode, depth: Int) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += "  ".repeat(depth) + it.text }
            n.children.forEach { walk(it, depth + 1) }
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode(), 0)
        println("=== ${compose.activity.title} : home screen texts ===")
        texts.forEach { println(it) }
    }
}
