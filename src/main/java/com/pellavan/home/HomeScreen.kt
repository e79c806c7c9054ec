/*
 * Renders the home screen and owns its transient UI state: the caregiver menu flag, the
 * reset-confirm flag and a bottom message. Each new generation closes both overlays, scrolls to
 * the top, refocuses the grid and reloads tiles and settings. It also re-checks the refund status
 * on the IO dispatcher. The tile list and the layout numbers derived from its size go to
 * homeTiles, along with callbacks that set the state here. Box children drawn later sit on top, so
 * the banner, dialog and menu cover the grid in that order.
 */
package com.pellavan.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private val Bg = Color(0xFF11161D)

@Composable
fun HomeScreen(generation: Int) {
    val ctx = LocalContext.current
    val focusRequester = remember { FocusRequester() }
    // Caregiver menu overlay shown over the home screen — see CaregiverMenu.
    var menuOpen by remember { mutableStateOf(false) }
    // Confirm-before-reset dialog.
    var showResetConfirm by remember { mutableStateOf(false) }
    // Transient one-line feedback at the bottom of the screen.
    var message by remember { mutableStateOf<String?>(null) }

    val scroll = rememberScrollState()

    // Every new `generation` closes the overlays, scrolls back to the top and
    // hands the D-pad focus back to the grid.
    LaunchedEffect(generation) {
        menuOpen = false
        showResetConfirm = false
        scroll.scrollTo(0)
        // The short wait gives the recomposed grid a moment to attach the requester before focus
        // is asked for. runCatching keeps a throw from requestFocus, such as for a detached
        // requester, from ending the effect.
        delay(50)
        runCatching { focusRequester.requestFocus() }
    }

    // The message goes away on its own after five seconds.
    LaunchedEffect(message) {
        if (message != null) {
            // A new message text restarts this effect and so the full five seconds. Setting the
            // same text again does not restart it.
            delay(5_000)
            message = null
        }
    }

    // While the caregiver menu is closed, Back is swallowed so the home screen
    // cannot be backed out of.
    BackHandler(enabled = !menuOpen) { }

    // Refund state. When a re-check is due it runs on the IO dispatcher, then
    // the stored result is read again. Re-run on every `generation`.
    // Seeded synchronously from the stored result so the first frame already hides or shows tiles.
    // With no key, the effect below is the only thing that updates it later.
    val refunded = remember { mutableStateOf(LicenseCheck.isRefunded(ctx)) }
    LaunchedEffect(generation) {
        if (LicenseCheck.due(ctx)) {
            withContext(Dispatchers.IO) { LicenseCheck.run(ctx) }
        }
        // Read whether or not a check ran, so a result stored elsewhere is still picked up.
        refunded.value = LicenseCheck.isRefunded(ctx)
    }

    val tiles = remember(generation) { AppConfig.tiles(ctx) }
    // A refunded launcher offers nothing to launch.
    val visible = if (refunded.value) emptyList() else tiles
    val googleHomeDisabled = remember(generation) { Launch.isGoogleHomeDisabled(ctx) }
    val bigButtons = remember(generation) { AppConfig.bigButtons(ctx) }

    // Adaptive tile grid: ceil(count / 3) columns, at least one.
    //   cols == 1 → scale=1.55 textSize=38 textScale=1.0
    //   cols == 2 → scale=1.15 textSize=32 textScale=1.45
    //   cols >= 3 → scale=1.00 textSize=28 textScale=2.0
    val cols = ((visible.size + 2) / 3).coerceAtLeast(1)
    // For example, 7 tiles give (7+2)/3 = 3 columns, so scale 1, textScale 2.0 and textSize 28.
    // With 0 tiles the result is coerced up to 1 column.
    val isWide = cols >= 2
    val scale = when { cols == 1 -> 1.55f; cols == 2 -> 1.15f; else -> 1f }
    val textScale = when { cols == 1 -> 1.0f; cols == 2 -> 1.45f; else -> 2.0f }
    val textSize = when { cols == 1 -> 38; cols == 2 -> 32; else -> 28 }

    Box(Modifier.fillMaxSize().background(Bg)) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            homeTiles(scroll, visible, refunded.value, bigButtons, googleHomeDisabled,
                focusRequester, isWide, scale, textScale, textSize, ctx, openCaregiver = { menuOpen = true },
                openReset = { showResetConfirm = true },
                onMessage = { message = it })
        }

        // See `message` above.
        message?.let { text ->
            MessageBanner(text, modifier = Modifier.align(Alignment.BottomCenter))
        }

        // Confirm-before-reset.
        if (showResetConfirm) {
            // The dialog leaves composition when closed, so this is re-queried on every opening
            // and stays fixed while it is shown.
            val resetGoogleHomeDisabled = remember(showResetConfirm) { Launch.isGoogleHomeDisabled(ctx) }
            ResetConfirm(
                resetGoogleHomeDisabled,
                onNo = { showResetConfirm = false },
                onYes = { Launch.backToGoogleHome(ctx) },
            )
        }

        // Drawn last so it covers everything. While it is open, the BackHandler above is disabled.
        if (menuOpen) {
            CaregiverMenu(onClose = { menuOpen = false })
        }
    }
}
