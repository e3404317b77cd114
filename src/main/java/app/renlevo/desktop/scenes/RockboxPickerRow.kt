/*
 * Draws one settings row with the label at the left and a rounded value chip pushed to the right
 * edge, showing labelOf(selected) and a down-arrow glyph. One remembered expanded flag connects
 * the parts. Pressing the chip hands it to setTrue. The DropdownMenu reads it through readFlag,
 * and its dismiss callback passes it to setFalse. renderPickerMenuItems receives the flag along
 * with the options, onSelect, labelOf, selected, colors and the menu's ColumnScope. The row keeps
 * no selection of its own, so the chip changes only when the caller recomposes it with a new
 * selected value after onSelect.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress

// A generic picker row with a label, a current value and a dropdown of options.
// It uses these members declared elsewhere in this file:
// fun renderPickerMenuItems(options: List<T>, onSelect: (T) -> Unit, labelOf: (T) -> String,
//     selected: T, colors: DesktopColors, expanded: MutableState<Boolean>, scope: ColumnScope)
// fun readFlag(state: MutableState<Boolean>): Boolean
// fun setTrue(state: MutableState<Boolean>)
// fun setFalse(state: MutableState<Boolean>)

@Composable
fun <T> RockboxPickerRow(
    label: String,
    options: List<T>,
    selected: T,
    labelOf: (T) -> String,
    onSelect: (T) -> Unit,
) {
    val colors = DesktopThemeColors.getColors()
    // The flag starts false, so the menu is closed on first composition. It is remembered without
    // keys, so it keeps its value across recompositions.
    val expanded = remember { mutableStateOf(false) }

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            style = AppTypography.Typography.body,
            color = colors.textPrimary,
        )
        // The weighted spacer takes all the width left over, so the chip sits at the right edge
        // instead of right after the label.
        Spacer(modifier = Modifier.weight(1f))
        // The chip and the menu share this Box, so the DropdownMenu is placed relative to the
        // chip.
        Box(contentAlignment = Alignment.TopStart) {
            // clip comes before background so the fill gets the rounded corners. onPress comes
            // before padding so the padded area also reacts to a press.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(AppShapes.Shapes.small))
                    .background(colors.elevated)
                    .onPress({ setTrue(expanded) })
                    .padding(horizontal = Dimens.Spacing.horizontal, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.gap),
            ) {
                Text(
                    text = labelOf(selected),
                    style = AppTypography.Typography.body,
                    color = colors.textPrimary,
                )
                Text(
                    text = "▾",
                    style = AppTypography.Typography.label,
                    color = colors.textTertiary,
                )
            }
            DropdownMenu(
                expanded = readFlag(expanded),
                onDismissRequest = { setFalse(expanded) },
            ) {
                // this is the DropdownMenu's ColumnScope, passed explicitly as the scope argument.
                renderPickerMenuItems(options, onSelect, labelOf, selected, colors, expanded, this)
            }
        }
    }
}
