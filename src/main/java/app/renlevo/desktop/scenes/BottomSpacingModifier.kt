package app.renlevo.desktop.scenes

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp

/**
 * Adds [spacing] below the content, but only when the content was actually measured with a
 * height (height > 0). Places the content at (0,0) while reserving the extra layout height.
 *
 * Pair with [ShelfSpacing.spacingFor] for shelf rows.
 */
fun Modifier.withBottomSpacing(spacing: Dp): Modifier = layout { measurable, constraints ->
    val p = measurable.measure(constraints.copy(minHeight = 0))
    // Zero-height content gets no spacing, so an empty shelf leaves no gap.
    val h = if (p.height == 0) 0 else p.height + spacing.roundToPx()
    // minHeight was dropped for measuring, so it is restored here.
    layout(p.width, h.coerceAtLeast(constraints.minHeight)) { p.place(0, 0) }
}
