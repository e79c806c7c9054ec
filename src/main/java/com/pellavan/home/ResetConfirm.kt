/*
 * The top-level pieces beside MainActivity: RemoteBus, the ping flow it listens on, and
 * ResetConfirm, which draws a modal that asks before leaving for the system home screen, with focus
 * starting on the option to stay.
 */
package com.pellavan.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow

// ===========================================================================
//  Simple Senior TV Home — one-screen Leanback launcher.
// ===========================================================================

private enum class Screen { MENU, PHOTO, FINDER }

/**
 * Ink is the bright title colour and InkSoft the dimmer body colour used by the confirmation
 * overlay.
 */
private val Ink = Color(0xFFF4F1EA)
private val InkSoft = Color(0xFFB9C1CA)

object RemoteBus {
    // The flow has no replay, so pings sent while nobody collects are lost; the buffer of 8 lets
    // up to eight pings wait for a busy collector.
    val pings = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
}

/** Full-screen confirmation before leaving for the Google TV home screen. */
@Composable
fun ResetConfirm(needsSettings: Boolean, onNo: () -> Unit, onYes: () -> Unit) {
    val stay = remember { FocusRequester() }
    // Back counts as choosing "No".
    BackHandler { onNo() }
    // Give the overlay a moment to lay out before focusing "No, stay here".
    LaunchedEffect(Unit) {
        delay(50)
        // runCatching absorbs the failure requestFocus raises if the requester is not attached
        // yet.
        runCatching { stay.requestFocus() }
    }
    Box(
        Modifier.fillMaxSize().background(Color(0xE6000000)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            Modifier
                .width(860.dp)
                .background(Color(0xFF1C242D), RoundedCornerShape(24.dp))
                .padding(40.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            Text(
                "Go back to the Google TV home screen?",
                color = Ink,
                fontSize = 34.sp,
                fontWeight = FontWeight.SemiBold
            )
            // needsSettings picks between the Settings steps and the plain notice.
            Text(
                if (needsSettings)
                    "The TV's Settings will open. Select \"Enable\", then press the Home button on the remote."
                else
                    "The TV's regular home screen will open.",
                color = InkSoft,
                fontSize = 24.sp
            )
            // The focus requester sits on this first button, so a stray press keeps the user in
            // the menu.
            MenuButton("No, stay here", Modifier.focusRequester(stay)) { onNo() }
            MenuButton("Yes, go to Google TV Home") { onYes() }
        }
    }
}
