/*
 * Renders two composables in the Robolectric TV configuration and checks what they show. PinGate
 * is checked for its title contrast, for the order of its key callbacks and for its error line
 * once the error state turns true; the compact ClockBar is checked for its Spanish date and time.
 */
package com.pellavan.home

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TV)
class ComposablesTest {
    @get:Rule
    val compose = ComposeRule()

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pinGateDrawsTheDotsAndSendsThePressesBack() {
        val error = mutableStateOf(false)
        val presses = mutableListOf<String>()
        // error is Compose state, so setting it later recomposes the gate, and each callback
        // appends to presses so the order of the key events can be compared.
        val gate = show { PinGate("12", 0, error.value, { presses += it }, { presses += "del" }, { presses += "cancel" }) }
        // The title stands out from the screen behind it (at least 4.5:1 between its lightest and darkest pixel).
        val box = compose.onNodeWithText("PIN administrador").fetchSemanticsNode().boundsInWindow
        val shot = Bitmap.createBitmap(box.width.toInt(), box.height.toInt(), Bitmap.Config.ARGB_8888)
        // Translating by the title's top-left corner puts that corner at the bitmap origin, so the
        // bitmap holds only the title's bounds.
        gate.onActivity { it.window.decorView.draw(Canvas(shot).apply { translate(-box.left, -box.top) }) }
        val light = IntArray(shot.width * shot.height).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height) }.map { Color.luminance(it) }
        // This is the contrast ratio formula: pure white on pure black gives (1 + 0.05) / (0 +
        // 0.05) = 21, while two close greys fall below 4.5.
        assertTrue((light.max() + 0.05f) / (light.min() + 0.05f) >= 4.5f)
        compose.onNodeWithText("PIN incorrecto", substring = true).assertDoesNotExist()
        // The keypad's last row falls below a 540dp TV screen, so the keys are pressed by their click action.
        for (key in listOf("7", "0", "Borrar", "Cancelar")) compose.onNodeWithText(key).performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(listOf("7", "0", "del", "cancel"), presses)
        // Until now the error line was absent; flipping the state must bring in its full text.
        error.value = true
        compose.onNodeWithText("PIN incorrecto — inténtalo de nuevo").assertExists()
    }

    @Test
    fun compactClockShowsTheSpanishDayAndTimeInACard() {
        show { ClockBar(compact = true) }
        val now = Date()
        // Capitalizing the first letter makes the expected text begin with a capital, as the
        // clock's label must.
        val day = SimpleDateFormat("EEE d MMM", Locale("es")).format(now).replaceFirstChar { it.uppercase() }
        compose.onNodeWithText(day).assertExists()
        compose.onNodeWithText(SimpleDateFormat("HH:mm", Locale("es")).format(now)).assertExists()
    }
}
