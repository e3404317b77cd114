/*
 * Draws a pill-shaped row of text segments, one per option, and fills the segment whose option
 * equals the selected value with the accent. A click on any segment passes that option to
 * onSelect. The control keeps no selection of its own: the caller owns the selected value and must
 * pass the new one back for the fill to move.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.tileClickable

/** A row of [options], one of them [selected] (filled with the accent); a click selects another. */
@Composable
fun <T> SegmentedControl(options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    val colors = DesktopThemeColors.colors
    // The outer clip and 2dp padding leave a thin strip of the input background around and between
    // the segments, whose own 6dp corners sit inside the 8dp outer corners.
    Row(
        Modifier.clip(RoundedCornerShape(8.dp)).background(colors.inputBackground).padding(2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        for (option in options) {
            // Plain equality decides the fill, so every option equal to selected is drawn as
            // selected, and if none is equal then no segment is filled.
            val isSelected = option == selected
            // The modifiers run clip, background, tileClickable, then padding, so the padding is
            // inside the clickable area and the whole filled segment takes clicks; a click on the
            // option that is already selected still calls onSelect.
            Text(
                label(option),
                color = if (isSelected) colors.onAccent else colors.textSecondary,
                style = AppTypography.labelSmall,
                modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(if (isSelected) colors.accentSolid else Color.Transparent)
                    .tileClickable { onSelect(option) }.padding(horizontal = 10.dp, vertical = 4.dp),
            )
        }
    }
}
