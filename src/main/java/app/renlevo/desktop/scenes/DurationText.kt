/*
 * Renders a one-line label by passing the caller's style, color and alignment to Material 3 Text,
 * and adds a minimum width to the caller's modifier.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Single-line, non-wrapping text whose width never drops below [minWidth].
 */
@Composable
fun DurationText(
    text: String,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
    textAlign: TextAlign? = null,
    minWidth: Dp = 0.dp,
) {
    // Turning softWrap off keeps long text on one line, and maxLines = 1 caps it there. The
    // widthIn(min) is added after the caller's modifier, so with the default 0.dp no minimum
    // applies.
    Text(
        text,
        modifier = modifier.widthIn(min = minWidth),
        color = color,
        textAlign = textAlign,
        softWrap = false,
        maxLines = 1,
        style = style,
    )
}
