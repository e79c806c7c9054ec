/*
 * Small private helpers that read or write Compose state holders: a boolean flag, a screen
 * string, a clock date and a millisecond timestamp. handleCaregiverBack reads the flag and then either clears it or calls onClose, so
 * each back press undoes one level.
 */
package com.pellavan.home

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.util.Date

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
