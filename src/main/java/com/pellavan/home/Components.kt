/*
 * Compose UI pieces for a TV home screen: a clock card, large focusable action tiles, equal-width
 * app tiles, a full-width menu button and a full-screen four-digit PIN keypad. ClockBar keeps its
 * own time state and refreshes it in a coroutine that restarts itself. BigButton, AppTile and
 * MenuButton surfaces share one focus look built by tvSurfaceStyle from the file's three colors.
 * Callers own all other state: BigButton and AppTile hand the pressed Target back through onClick,
 * and PinGate only draws the pin and error flag it is given, sending digit, delete and cancel
 * presses back through its callbacks. BigButton and AppTile must be called inside a Row because
 * they rely on RowScope.weight.
 */
package com.pellavan.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Surface
import androidx.tv.material3.SurfaceDefaults
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Ink is the default content color on TV surfaces. FocusFill and FocusInk replace the container
 * and content colors while a surface is focused or pressed.
 */
private val Ink = Color(0xFFF4F1EA)
private val FocusFill = Color(0xFFF2C14E)
private val FocusInk = Color(0xFF14181E)

/**
 * Shows the date and 24-hour time in Spanish inside a focusable card. While the card has focus, it
 * also shows a hint and a seconds value.
 */
@Composable fun ClockBar(compact: Boolean) {
    var now by remember { mutableStateOf(Date()) }
    var tick by remember { mutableLongStateOf(0L) }

    // Self-restarting refresh: each run waits 30 s, stores a new Date and increments tick. Because
    // tick is the effect key, the change launches the next run, and the loop stops when ClockBar
    // leaves composition.
    LaunchedEffect(tick) {
        delay(30_000)
        now = Date()
        tick++
    }

    // Formato "Jue 10 jul 15:30" en español.
    val dayFmt = remember { SimpleDateFormat("EEE d MMM", Locale("es")) }
    // The formatters are remembered, so each one is built once per composition rather than on
    // every recomposition.
    val timeFmt = remember { SimpleDateFormat("HH:mm", Locale("es")) }

    // Keyed on now, so the strings are recomputed only after the 30-second loop replaces the date.
    // replaceFirstChar capitalises the lowercase Spanish weekday, so a day starting with "jue"
    // becomes "Jue".
    val dayTxt = remember(now) { dayFmt.format(now).replaceFirstChar { it.uppercase() } }
    val hourTxt = remember(now) { timeFmt.format(now) }

    // Mirrors the card's focus state. onFocusChanged sits before focusable in the modifier chain
    // so it observes the focus of that focusable node.
    var expanded by remember { mutableStateOf(false) }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { expanded = it.isFocused }
            .focusable()
            .clickable {
                // expand on focus; allow manual trigger too
            }
    ) {
        Row(
            Modifier.fillMaxWidth().padding(14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Icon(Icons.Filled.Schedule, contentDescription = null, modifier = Modifier.size(42.dp))
                Column {
                    Text(dayTxt, fontSize = 34.sp, fontWeight = FontWeight.Bold)
                    Text(hourTxt, fontSize = 38.sp, fontWeight = FontWeight.Bold)
                }
            }
            // The seconds formatter is remembered inside this branch, so it is dropped when focus
            // leaves and rebuilt on the next focus. sec reads the same now as the other texts, so
            // it changes only on each 30-second refresh.
            if (expanded) {
                val secFmt = remember { SimpleDateFormat("ss", Locale("es")) }
                val sec = remember(now) { secFmt.format(now) }
                Text("Pulsa la casa para volver", fontSize = 24.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.End)
                Text("  (${sec}s)", fontSize = 20.sp)
            }
        }
    }
}

/**
 * Thin wrapper that gives every card the same ElevatedCard with a 4 dp resting elevation. The Box
 * makes multiple children of content stack on top of each other instead of forming a column.
 */
@Composable fun Card(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    ElevatedCard(
        modifier = modifier,
        elevation = CardDefaults.elevatedCardElevation(defaultElevation = 4.dp)
    ) { Box(Modifier) { content() } }
}

// Shared look of clickable TV surfaces: focus fill, slight zoom and a white focus border.
@Composable private fun tvSurfaceStyle(container: Color, radius: Int) = object {
    // Because tvSurfaceStyle is private, Kotlin keeps the anonymous object's type, which is why
    // callers can read shape, colors, scale and border as members.
    val shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(radius.dp))
    val colors = ClickableSurfaceDefaults.colors(
        containerColor = container,
        contentColor = Ink,
        focusedContainerColor = FocusFill,
        focusedContentColor = FocusInk,
        pressedContainerColor = FocusFill,
        pressedContentColor = FocusInk
    )
    // Focused surfaces grow by 5 percent, so a 400 dp wide tile draws about 420 dp wide, together
    // with the 6 dp white border below.
    val scale = ClickableSurfaceDefaults.scale(focusedScale = 1.05f)
    // Only the focused border is set. It reuses the corner radius given to shape, so the outline
    // follows the surface's rounded corners.
    val border = ClickableSurfaceDefaults.border(
        focusedBorder = Border(BorderStroke(6.dp, Color.White), shape = RoundedCornerShape(radius.dp))
    )
}

/**
 * One wide action tile. weight(1f) splits the row's width equally among all weighted children, and
 * fillMaxHeight stretches the tile to the row's height. A click passes the same Target back
 * through onClick.
 */
@Composable fun RowScope.BigButton(
    t: Target,
    icon: ImageVector,
    compact: Boolean,
    modifier: Modifier = Modifier,
    onClick: (Target) -> Unit
) {
    val style = tvSurfaceStyle(t.color, 28)
    Surface(
        onClick = { onClick(t) },
        modifier = modifier.weight(1f).fillMaxHeight(),
        shape = style.shape,
        colors = style.colors,
        scale = style.scale,
        border = style.border
    ) {
        // compact shrinks padding, spacing, icon and text sizes; for example, the icon goes from
        // 80 dp to 60 dp and the label from 48 sp to 42 sp.
        Row(
            Modifier.fillMaxSize().padding(horizontal = if (compact) 28.dp else 40.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(if (compact) 20.dp else 28.dp)
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(if (compact) 60.dp else 80.dp))
            Column {
                Text(
                    t.label,
                    fontSize = if (compact) 42.sp else 48.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
                // The subtitle line is omitted when null. In compact mode it is cut to one line
                // with an ellipsis, otherwise to two.
                t.subtitle?.let { sub ->
                    Text(
                        sub,
                        modifier = Modifier.padding(top = 2.dp),
                        fontSize = if (compact) 21.sp else 24.sp,
                        maxLines = if (compact) 1 else 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

/**
 * Full-screen keypad that renders state owned by the caller: pin is the digits entered so far, and
 * error toggles the failure message.
 */
@Composable fun PinGate(pin: String, tick: Int, error: Boolean, onPress: (String) -> Unit, onDel: () -> Unit, onCancel: () -> Unit) {
    Surface(colors = SurfaceDefaults.colors(containerColor = Color(0xFF11161D)), modifier = Modifier.fillMaxSize()) {
        Column(
            verticalArrangement = Arrangement.spacedBy(20.dp),
            modifier = Modifier.fillMaxSize().padding(30.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(Icons.Filled.Lock, contentDescription = null, tint = Color.White, modifier = Modifier.size(64.dp))
            Text("PIN administrador", fontSize = 36.sp, fontWeight = FontWeight.Bold, color = Color.White)
            Text("(introducirlo bloquea/desbloquea ajustes)", fontSize = 24.sp, color = Color(0xFFCCCCCC))

            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // Four dots, one filled for each entered character. With pin "12", the first two
                // use the theme primary color and the last two stay gray; a pin of four or more
                // characters fills all four.
                repeat(4) { i ->
                    Box(
                        Modifier.size(24.dp).background(
                            if (i < pin.length) MaterialTheme.colorScheme.primary
                            else Color(0xFF5C5E62), CircleShape
                        )
                    )
                }
            }
            Text("Dígitos arriba a abajo: 780 Apps | 781 Soluciones | 782 Ajustes", fontSize = 20.sp, color = Color(0xFFB0B4BC))

            // Keypad rows from top to bottom, highest digits first, ending with a row of delete,
            // zero and cancel.
            val rows = listOf(listOf("7","8","9"),listOf("4","5","6"),listOf("1","2","3"),listOf("Del","0","Cancelar"))
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                rows.forEachIndexed { r, row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                        row.forEachIndexed { c, key ->
                            val isDel = key == "Del"
                            // Keys are dispatched by their text: "Del" calls onDel, "Cancelar"
                            // calls onCancel, and every other key passes its digit string to
                            // onPress. Any length limit and the PIN check are left to the caller.
                            Button(
                                onClick = { if (isDel) onDel() else if (key=="Cancelar") onCancel() else onPress(key) },
                                modifier = Modifier.size(96.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = when {
                                        isDel -> Color(0xFF5C5E62)
                                        key == "Cancelar" -> Color(0xFF5C5E62)
                                        else -> MaterialTheme.colorScheme.surface
                                    }
                                )
                            ) { Text(if (isDel) "Borrar" else key, fontSize = 30.sp, fontWeight = FontWeight.SemiBold,
                                color = if (isDel || key == "Cancelar") Color.White else MaterialTheme.colorScheme.onSurface) }
                        }
                    }
                }
            }
            // Shown only while the caller passes error as true. Nothing here resets it, so
            // clearing it is up to the caller.
            if (error) Text("PIN incorrecto — inténtalo de nuevo", fontSize = 24.sp, color = Color(0xFFFF8A80))
        }
    }
}

// Tile taking an equal share of its row; clicking it passes its target to onClick.
@Composable
fun RowScope.AppTile(t: Target, labelSize: Int, onClick: (Target) -> Unit) {
    // One style object supplies the shape, colors, focus scale and border passed to the Surface
    // below, so those four values always match.
    val style = tvSurfaceStyle(t.color, 22)
    // The click lambda is remembered with onClick and t as keys, so recompositions reuse it until
    // either changes. weight(1f) gives every tile in the row an equal share of the width.
    Surface(
        onClick = remember(onClick, t) { { onClick(t) } },
        modifier = Modifier
            .weight(1f)
            .fillMaxHeight(),
        shape = style.shape,
        colors = style.colors,
        scale = style.scale,
        border = style.border,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            // The label stays on one line and ends in an ellipsis when too long, so the tile's
            // layout does not grow with the label's length.
            Text(
                text = t.label,
                fontSize = labelSize.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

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
