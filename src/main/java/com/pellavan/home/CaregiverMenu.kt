package com.pellavan.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.delay

private val Ink = Color(0xFFF4F1EA)
private val InkSoft = Color(0xFFB9C0CA)

// The caregiver menu: the back handling, the focus request after it opens,
// the header, and either the helper buttons or the grid of installed apps.
@Composable
fun CaregiverMenu(onClose: () -> Unit) {
    val context = LocalContext.current
    // This one requester is attached to the TV settings button on the helper page and handed to
    // caregiverAppItems on the apps page; only one page is composed at a time.
    val focusRequester = remember { FocusRequester() }

    // Which page of the menu is showing?
    var allAppsShown by remember { mutableStateOf(false) }

    // The list of installed apps is read when the "All apps" page opens.
    val apps = remember(allAppsShown) {
        // Keying remember on the flag reloads the list each time the apps page opens, while the
        // helper page gets an empty list and skips the lookup.
        if (allAppsShown) Launch.installedTvApps(context) else emptyList()
    }

    // Back first steps from the apps page to the helper page, and only a Back on the helper page
    // calls onClose, so the menu always closes from its first page.
    BackHandler { if (allAppsShown) allAppsShown = false else onClose() }

    // Focus the first button as soon as the menu opens or the page changes.
    LaunchedEffect(allAppsShown) {
        // The short wait lets the newly shown page attach the requester before focus is asked for.
        delay(50)
        // requestFocus throws if no element holds the requester yet; runCatching drops that
        // failure, so the menu still opens, just without a focused button.
        runCatching { focusRequester.requestFocus() }
    }

    // A mostly opaque black layer fills the screen so the home screen behind stays dimmed while
    // the panel is centred on it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xE6000000)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .width(820.dp)
                .background(Color(0xFF1C232D), RoundedCornerShape(24.dp))
                .padding(36.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = if (allAppsShown) "All apps" else "Helper menu",
                fontSize = 34.sp, fontWeight = FontWeight.SemiBold, color = Ink
            )

            if (!allAppsShown) {
                Text(
                    text = "For family and helpers. Press Back to close.",
                    fontSize = 20.sp, color = InkSoft
                )

                // Only this button carries the requester, so it is the one that takes focus when
                // the helper page opens.
                MenuButton("TV settings", modifier = Modifier.focusRequester(focusRequester)) {
                    Launch.openSettings(context)
                }
                MenuButton("USB debugging (to run the setup program again)") {
                    Launch.openDeveloperOptions(context)
                }
                // Flipping the flag changes the header, loads the app list and restarts the focus
                // effect above.
                MenuButton("All apps") { allAppsShown = true }
                MenuButton("Close") { onClose() }
            } else {
                // The grid keeps three columns and scrolls inside its fixed 360 dp height.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.height(360.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    caregiverAppItems(apps, focusRequester, context)
                }
            }
        }
    }
}
