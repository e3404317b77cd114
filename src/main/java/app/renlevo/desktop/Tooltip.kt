/*
 * Wraps content in a delayed tooltip bubble placed at the cursor. The overloads fall back to bare
 * content when the text is null or disabled.
 */
package app.renlevo.desktop

import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
fun Tooltip(text: String, content: @Composable () -> Unit) {
    // The bubble shows after 600 ms of hover, 16dp below the cursor point.
    TooltipArea(
        tooltip = { TooltipBubble(text) },
        delayMillis = 600,
        tooltipPlacement = TooltipPlacement.CursorPoint(DpOffset(0.dp, 16.dp)),
        content = content,
    )
}

/**
 * Kotlin picks the non-null String overload for plain String arguments, so this one gets nullable
 * text or an explicit enabled flag.
 */
@Composable
fun Tooltip(text: String?, enabled: Boolean = true, content: @Composable () -> Unit) {
    // With null text or disabled, content renders without a TooltipArea, so no hover tracking is
    // attached.
    if (text != null && enabled) Tooltip(text, content) else content()
}

/** [Tooltip] with text that may be null, under the name the queue panel's pieces call. */
@Composable
fun TooltipConditional(text: String?, content: @Composable () -> Unit) = Tooltip(text, content = content)

/** [text] as the tooltip only while [isClickable]: the now-playing bar's title says where a press goes. */
@Composable
fun TooltipConditional(text: String?, isClickable: Boolean, content: @Composable () -> Unit) = Tooltip(text, isClickable, content)

@Composable
private fun TooltipBubble(text: String) {
    val colors = DesktopThemeColors.colors
    val shape = RoundedCornerShape(AppShapes.cornerRadius)
    // Clip comes before background so the fill stays inside the rounded corners.
    Text(
        text,
        color = colors.textPrimary,
        style = AppTypography.tooltipStyle,
        modifier = Modifier
            .shadow(elevation = 8.dp, shape = shape)
            .clip(shape)
            .background(colors.chrome)
            .border(1.dp, colors.focused, shape)
            .padding(horizontal = 8.dp, vertical = 4.dp),
    )
}
