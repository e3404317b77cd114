package app.renlevo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/** A plain bordered single-line text field that shows [label] as a placeholder while [value] is empty. */
@Composable
private fun PlainField(label: String, value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier) {
    val c = DesktopThemeColors.colors
    val shape = RoundedCornerShape(AppShapes.shapes.small)
    // Clipping before the background keeps the fill inside the rounded corners; the border reuses
    // the shape so the outline matches.
    Box(
        modifier.clip(shape).background(c.elevated).border(1.dp, c.focused, shape)
            .padding(horizontal = Dimens.spacing.horizontal, vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Emitted before the field so both share the top-start corner and the field's text and
        // cursor draw over it; it vanishes once a character is typed.
        if (value.isEmpty()) Text(label, color = c.textTertiary, style = AppTypography.typography.body)
        // Spans the padded box, not just the typed text.
        BasicTextField(
            value = value, onValueChange = onValueChange,
            singleLine = true,
            textStyle = TextStyle(color = c.textPrimary, fontSize = AppTypography.typography.body.fontSize),
            cursorBrush = SolidColor(c.accentSolid),
            modifier = Modifier.fillMaxWidth().withLabel(label),
        )
    }
}
