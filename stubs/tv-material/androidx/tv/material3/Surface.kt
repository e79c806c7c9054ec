/*
 * Stand-in for androidx.tv:tv-material, which no registry here serves: the plain Surface and the
 * clickable Surface that takes focus, fills, scales and borders by its focused/pressed state, with
 * only the defaults the app calls. The content colour is handed down to Text and Icon.
 */
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape

class Border(val border: BorderStroke, val shape: Shape)

class ClickableSurfaceShape(val shape: Shape)

class ClickableSurfaceColors(
    val containerColor: Color,
    val contentColor: Color,
    val focusedContainerColor: Color,
    val focusedContentColor: Color,
    val pressedContainerColor: Color,
    val pressedContentColor: Color,
)

class ClickableSurfaceScale(val focusedScale: Float)

class ClickableSurfaceBorder(val focusedBorder: Border)

class SurfaceColors(val containerColor: Color)

object ClickableSurfaceDefaults {
    fun shape(shape: Shape) = ClickableSurfaceShape(shape)

    fun colors(
        containerColor: Color,
        contentColor: Color,
        focusedContainerColor: Color,
        focusedContentColor: Color,
        pressedContainerColor: Color,
        pressedContentColor: Color,
    ) = ClickableSurfaceColors(
        containerColor, contentColor, focusedContainerColor, focusedContentColor,
        pressedContainerColor, pressedContentColor,
    )

    fun scale(focusedScale: Float) = ClickableSurfaceScale(focusedScale)

    fun border(focusedBorder: Border) = ClickableSurfaceBorder(focusedBorder)
}

object SurfaceDefaults {
    fun colors(containerColor: Color) = SurfaceColors(containerColor)
}

/** A focusable, clickable surface; select (centre / Enter) or a tap calls [onClick]. */
@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: ClickableSurfaceShape,
    colors: ClickableSurfaceColors,
    scale: ClickableSurfaceScale,
    border: ClickableSurfaceBorder,
    content: @Composable BoxScope.() -> Unit,
) {
    val interactions = remember { MutableInteractionSource() }
    val focused by interactions.collectIsFocusedAsState()
    val pressed by interactions.collectIsPressedAsState()
    val container = when {
        pressed -> colors.pressedContainerColor
        focused -> colors.focusedContainerColor
        else -> colors.containerColor
    }
    val ink = when {
        pressed -> colors.pressedContentColor
        focused -> colors.focusedContentColor
        else -> colors.contentColor
    }
    // Scale and border switch at once on focus, and pressing changes only the colours.
    // tv-material's Surface animates its scale and takes separate pressed scales and borders.
    var look = modifier.scale(if (focused) scale.focusedScale else 1f)
    if (focused) look = look.border(border.focusedBorder.border, border.focusedBorder.shape)
    Box(
        look.clip(shape.shape)
            .background(container, shape.shape)
            .clickable(interactions, indication = null, onClick = onClick),
        propagateMinConstraints = true,
    ) {
        CompositionLocalProvider(LocalContentColor provides ink) { content() }
    }
}

/** A plain, non-interactive surface filled with its container colour. */
@Composable
fun Surface(
    colors: SurfaceColors,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(modifier.background(colors.containerColor), propagateMinConstraints = true) { content() }
}
