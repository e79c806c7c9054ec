/*
 * Builds a full-width clickable TV menu button, plus small private helpers that read or write
 * Compose state holders: a boolean flag, a screen string, a clock date and a millisecond
 * timestamp. handleCaregiverBack reads the flag and then either clears it or calls onClose, so
 * each back press undoes one level.
 */
package com.pellavan.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import java.util.Date

@Composable
fun MenuButton(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Shape, colors and border all come from this shared style; only the focus scale is set
    // directly on the surface below.
    val style = tvSurfaceStyle(Color(0xFF2A3340), 14)
    // Full width and a fixed 64dp height give every button in a column the same size, and focus
    // enlarges it by just 2 percent.
    Surface(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(64.dp),
        shape = style.shape,
        colors = style.colors,
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.02f),
        border = style.border
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // One line with an ellipsis keeps a long label from overflowing the fixed-height
            // button.
            Text(
                text = label,
                fontSize = 24.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

private fun isCaregiverMenuOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setCaregiverMenuOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }

// Back in the caregiver menu closes the open sub-view first, otherwise leaves the menu.
private fun handleCaregiverBack(onClose: () -> Unit, state: MutableState<Boolean>) {
    // A press with the flag true only clears it; onClose runs on the following press.
    if (isCaregiverMenuOpen(state)) {
        setCaregiverMenuOpen(state, false)
    } else {
        onClose()
    }
}

private fun setHomeScreenValue(state: MutableState<String>, screen: String) { state.value = screen }

private fun setClockDate(state: MutableState<Date>, now: Date) { state.value = now }
/**
 * Writing longValue stores the primitive Long, and any composable reading this state recomposes.
 */
private fun setClockMillis(state: MutableLongState, timestamp: Long) { state.longValue = timestamp }
