/*
 * Renders a labelled single-line text input whose text is held by the caller. The current text
 * comes in as value, and each edit goes back out through onValueChange, so the field shows only
 * what the caller passes back. Pressing the keyboard's Done action calls onDone. An optional
 * FocusRequester lets the caller move focus into the field.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.withContentDescription

@Composable
fun StationField(
    label: String,
    placeholder: String,
    value: String,
    onValueChange: (String) -> Unit,
    onDone: () -> Unit,
    focusRequester: FocusRequester? = null
) {
    val colors = DesktopThemeColors.current
    Column(verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.gap()), horizontalAlignment = Alignment.Start) {
        Text(text = label, color = colors.textSecondary, style = AppTypography.titleStyle())
        // Clipping and border use the same rounded shape, so the background and the 1 dp outline
        // share their corners; the outline color is always colors.focused here.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(AppShapes.cornerRadius()))
                .background(colors.inputBackground)
                .border(1.dp, colors.focused, RoundedCornerShape(AppShapes.cornerRadius()))
                .padding(horizontal = Dimens.Spacing.padding(), vertical = 10.dp)
        ) {
            // The placeholder is a separate Text stacked under the input in the same Box, shown
            // only while value is empty, so it vanishes once the caller passes back any text.
            if (value.isEmpty()) {
                Text(text = placeholder, color = colors.textTertiary, style = AppTypography.bodyStyle())
            }
            // Only fontSize comes from the body style; the color is set so typed text uses
            // textPrimary while the placeholder uses textTertiary. The focusRequester modifier is
            // added only when one is given, and a null leaves the modifier chain unchanged.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                textStyle = TextStyle(color = colors.textPrimary, fontSize = AppTypography.bodyStyle().fontSize),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { onDone() }),
                singleLine = true,
                cursorBrush = SolidColor(colors.accentSolid),
                modifier = Modifier
                    .withContentDescription(placeholder)
                    .fillMaxWidth()
                    .let { if (focusRequester != null) it.focusRequester(focusRequester) else it }
            )
        }
    }
}
