/*
 * Renders a one-line filter label as a pill that calls onClick when pressed. The selected flag
 * swaps its colours between the accent and elevated tones and is also exposed to accessibility as
 * the selected state, with the label as content description.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress
import app.renlevo.desktop.withContentDescription

@Composable
fun FilterChip(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val c = DesktopThemeColors.colors
    val shape = CircleShape
    val labelStyle = AppTypography.labelLarge.copy(
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
    )
    // Selected: accentSolid pill with onAccent text; otherwise elevated with primary text.
    val textColor = if (selected) c.onAccent else c.textPrimary
    val background = if (selected) c.accentSolid else c.elevated
    // Modifier order matters here: clip comes before background so the fill takes the circle
    // shape, and padding comes last so the spacing lies inside the filled, pressable pill rather
    // than around it.
    Text(
        text = label,
        color = textColor,
        style = labelStyle,
        maxLines = 1,
        modifier = modifier.clip(shape).background(background).onPress(onClick)
            .withContentDescription(label)
            .semantics(mergeDescendants = false) { this.selected = selected }
            .padding(
                horizontal = Dimens.spacingHorizontal,
                vertical = Dimens.spacingVertical,
            ),
    )
}
