package com.pellavan.home

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TV)
class ComposablesTest {
    @get:Rule
    val compose = ComposeRule()

    @Test
    fun pinGateDrawsTheDotsAndSendsThePressesBack() {
        val error = mutableStateOf(false)
        val presses = mutableListOf<String>()
        show { PinGate("12", 0, error.value, { presses += it }, { presses += "del" }, { presses += "cancel" }) }
        compose.onNodeWithText("PIN administrador").assertExists()
        compose.onNodeWithText("PIN incorrecto", substring = true).assertDoesNotExist()
        // The keypad's last row falls below a 540dp TV screen, so the keys are pressed by their click action.
        for (key in listOf("7", "0", "Borrar", "Cancelar")) compose.onNodeWithText(key).performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(listOf("7", "0", "del", "cancel"), presses)
        error.value = true
        compose.onNodeWithText("PIN incorrecto — inténtalo de nuevo").assertExists()
    }

    @Test
    fun compactClockShowsTheSpanishDayAndTimeInACard() {
        show { ClockBar(compact = true) }
        val now = Date()
        val day = SimpleDateFormat("EEE d MMM", Locale("es")).format(now).replaceFirstChar { it.uppercase() }
        compose.onNodeWithText(day).assertExists()
        compose.onNodeWithText(SimpleDateFormat("HH:mm", Locale("es")).format(now)).assertExists()
    }
}
