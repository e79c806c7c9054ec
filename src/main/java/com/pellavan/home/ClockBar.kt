/*
 * Renders a top bar with a clock and date on the left and a time-of-day greeting on the right,
 * refreshed from a coroutine loop every ten seconds. The clock column is focusable and reads the
 * select key itself, timing how long it is held so that a long press calls the caregiver callback
 * and a short press does nothing.
 */
package com.pellavan.home

import android.os.SystemClock
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

// Warm, high-contrast, easy-read palette.
private val Ink = Color(0xFFF4F1EA)       // primary text
private val InkSoft = Color(0xFFB9C0CA)   // secondary text

@Composable
fun ClockBar(onCaregiverMenu: () -> Unit) {
    // Each new Date assigned here recomposes the bar and invalidates the three remember(now)
    // values below.
    var now by remember { mutableStateOf(Date()) }
    // Because the loop ticks every 10 seconds, the shown minute can lag the real clock by up to
    // that long.
    LaunchedEffect(Unit) { while (true) { now = Date(); delay(10_000) } }

    val timeFmt = remember(now) { SimpleDateFormat("h:mm a", Locale.getDefault()).format(now) }
    val dateFmt = remember(now) { SimpleDateFormat("EEEE, MMMM d", Locale.getDefault()).format(now) }
    // Hours 5 to 11 give morning and 12 to 17 give afternoon; everything else, including 18:30 or
    // 04:59, gives evening.
    val greeting = remember(now) {
        val hour = Calendar.getInstance().apply { time = now }.get(Calendar.HOUR_OF_DAY)
        when (hour) { in 5..11 -> "Good morning"; in 12..17 -> "Good afternoon"; else -> "Good evening" }
    }

    // Caregiver gesture: time the hold of the select key ourselves and activate at ≥3s held.
    // onFocusChanged resets the start time on blur so a stale start can't instantly satisfy
    // the ≥3s test on re-focus.
    var menuDownAt by remember { mutableLongStateOf(0L) }
    var clockFocused by remember { mutableStateOf(false) }

    // Clock owns the top-left.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier
            .onFocusChanged { clockFocused = it.isFocused; if (!it.isFocused) menuDownAt = 0L }
            .onPreviewKeyEvent { e ->
                if (e.key == Key.DirectionCenter || e.key == Key.Enter || e.key == Key.NumPadEnter) {
                    // The callback fires only on a repeated KeyDown from a held key: down at 1000
                    // stores 1000, a repeat at 4000 gives 3000 elapsed and fires. The start then
                    // resets, so a repeat at 4050 re-arms and continued holding fires again 3
                    // seconds later.
                    when {
                        e.type == KeyEventType.KeyDown -> {
                            // This local millisecond count shadows the Date state of the same
                            // name.
                            val now = SystemClock.uptimeMillis()
                            if (menuDownAt == 0L) menuDownAt = now
                            else if (now - menuDownAt >= 3000L) { menuDownAt = 0L; onCaregiverMenu() }
                        }
                        // Releasing before 3 seconds clears the start, so the next press times
                        // from zero.
                        e.type == KeyEventType.KeyUp -> menuDownAt = 0L
                    }
                    // All three select keys are consumed here, so they do not travel on to other
                    // handlers.
                    true
                } else false
            }
            .focusable().border(BorderStroke(2.dp, if (clockFocused) InkSoft.copy(alpha = 0.5f) else Color.Transparent), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 4.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(timeFmt, color = Ink, fontSize = 52.sp, fontWeight = FontWeight.Light)
            Text(dateFmt, color = InkSoft, fontSize = 26.sp)
        }
        // The weighted spacer takes the leftover width, pushing the greeting to the right edge.
        Spacer(Modifier.weight(1f))
        Text(greeting, color = InkSoft, fontSize = 32.sp, fontWeight = FontWeight.Light)
    }
}
