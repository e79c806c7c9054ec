/*
 * homeTiles draws the scrolling body of HomeScreen(generation) in the scope its caller gives: a
 * clock bar, one or two large Watch TV buttons, a grid of smaller app tiles (or the refund notice
 * or the empty-list hint) and, below the first screenful, a reset button. Every button and tile
 * sends its target through the local open function, which maps the launch result to an optional
 * error message for onMessage. The clock's long press calls openCaregiver and the reset button
 * openReset; the caller draws the overlays.
 */
package com.pellavan.home

import android.content.Context
import android.content.res.Configuration
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

private val InkSoft = Color(0xFFB9C0CA)

@Composable
fun BoxWithConstraintsScope.homeTiles(
    scroll: ScrollState,
    visible: List<Target>,
    refunded: Boolean,
    bigButtons: List<Target>,
    googleHomeDisabled: Boolean,
    focusRequester: FocusRequester,
    isWide: Boolean,
    scale: Float,
    textScale: Float,
    textSize: Int,
    ctx: Context,
    openCaregiver: () -> Unit,
    openReset: () -> Unit,
    onMessage: (String?) -> Unit,
) {
    val orientation = LocalConfiguration.current.orientation
    // Keyed on orientation, so the scroll goes back to the top on first composition and again
    // after each rotation, because the one-screen main area changes height.
    LaunchedEffect(orientation) { scroll.scrollTo(0) }

    // Launch the target and keep a message for the user when it could not be opened.
    fun open(target: Target) {
        val result = Launch.open(ctx, target)
        // An exhaustive when over the three results: a successful launch sets the message to null,
        // which also clears any earlier error, so the banner only appears after a failure.
        onMessage(when (result) {
            LaunchResult.OPENED -> null
            LaunchResult.NOT_INSTALLED -> "${target.appName} isn't installed on this TV."
            LaunchResult.FAILED -> "${target.appName} didn't open. Please try again."
        })
    }

    // Landscape counts as compact. The top and bottom areas then split their weighted height
    // 1.5:1, giving the primary buttons 60%. In portrait the split is 2:1, giving them about 67%.
    val compact = orientation == Configuration.ORIENTATION_LANDSCAPE
    val topWeight = if (compact) 1.5f else 2f
    val bottomWeight = 1f

    // The caller's BoxWithConstraints supplies the maxHeight that sizes the main column to exactly
    // one viewport. Because the outer column scrolls, the reset section starts just below the
    // visible area.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scroll),
    ) {
        // The main area takes exactly one screen height; the reset button sits below it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(this@homeTiles.maxHeight)
                .padding(horizontal = 56.dp, vertical = if (compact) 24.dp else 32.dp),
            verticalArrangement = Arrangement.spacedBy(if (compact) 18.dp else 28.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Clock + date, doubles as the caregiver menu target.
            ClockBar(onCaregiverMenu = openCaregiver)

            // Primary pair: large buttons side by side, play and heart icons.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(topWeight),
                horizontalArrangement = Arrangement.spacedBy(32.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The first target gets the play icon and the focus requester. The second gets the
                // heart icon and a plain modifier.
                bigButtons.forEachIndexed { index, target ->
                    BigButton(
                        t = target,
                        icon = if (index == 0) Icons.Filled.PlayArrow else Icons.Filled.Favorite,
                        compact = compact,
                        modifier = if (index == 0) Modifier.focusRequester(focusRequester) else Modifier,
                        onClick = { open(it) },
                    )
                }
            }

            // Remaining apps as smaller tiles, three per row.
            Column(
                modifier = Modifier.fillMaxWidth().weight(bottomWeight),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The "Apps" heading is dropped in landscape to save vertical space.
                if (!compact) {
                    Text("Apps", color = InkSoft, fontSize = 26.sp, fontWeight = FontWeight.Medium)
                }
                // The refund notice takes the place of the empty-list hint. The tile rows below
                // are still drawn in either case.
                if (refunded) {
                    RefundNotice(refunded)
                } else if (visible.isEmpty()) {
                    Text(
                        "No apps chosen yet. Use the setup program to choose them.",
                        color = InkSoft,
                        fontSize = 24.sp,
                    )
                }
                // Tiles are split into rows of three. With 7 tiles this gives rows of 3, 3 and 1,
                // and the last row adds 3 - 1 = 2 weighted spacers so its single tile keeps a
                // third of the width.
                visible.chunked(3).forEach { rowApps ->
                    Row(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(28.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        rowApps.forEach { target ->
                            AppTile(
                                t = target,
                                labelSize = textSize,
                                onClick = { open(it) },
                            )
                        }
                        // Keep tiles in a short last row the same width as the others.
                        repeat(3 - rowApps.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }

        // Way back to the regular Google TV home screen.
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 56.dp, vertical = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // This only raises the confirmation flag. Nothing leaves the screen until the prompt
            // is confirmed.
            MenuButton(
                "Reset to Google TV Home",
                Modifier.width(620.dp),
            ) { openReset() }
            Text(
                "Goes back to the TV's regular home screen.",
                color = InkSoft,
                fontSize = 20.sp,
            )
        }
    }
}
