/*
 * Shows a modal date-range picker over a dimmed backdrop. Two text fields hold the dates as
 * editable strings, each re-parsed whenever it changes, and Generate calls onRangeSelected only
 * when both parse and the start falls before the end. Cancel and a press on the backdrop both call
 * onDismiss, while presses on the card are absorbed so they don't reach the backdrop.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HourglassBottom
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.contentDescription
import app.renlevo.desktop.onPress
import java.time.LocalDate

@Composable
fun TimeMachineDialog(
    startDate: LocalDate,
    endDate: LocalDate,
    onRangeSelected: (LocalDate, LocalDate) -> Unit,
    onDismiss: () -> Unit
) {
    val colors = DesktopThemeColors.getColors()
    // Seeded once from the ISO form of startDate; remember has no key, so a later change to the
    // startDate parameter does not reset text the user is editing.
    var startText by remember { mutableStateOf(startDate.toString()) }
    var endText by remember { mutableStateOf(endDate.toString()) }
    // Keyed on startText so parsing reruns only when the text changes; runCatching turns a partial
    // or malformed entry typed mid-edit into null instead of letting the parse exception escape
    // composition.
    val startParsed = remember(startText) { runCatching { LocalDate.parse(startText) }.getOrNull() }
    val endParsed = remember(endText) { runCatching { LocalDate.parse(endText) }.getOrNull() }
    // Strict ordering: equal start and end dates count as invalid, as does a start after the end.
    // Fields flag only parse failures, so a reversed range just disables Generate without marking
    // either field.
    val valid = startParsed != null && endParsed != null && startParsed.isBefore(endParsed)

    // Full-window scrim at half-opacity black; onDismiss is attached here, so a press outside the
    // card closes the dialog.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .onPress(onDismiss),
        contentAlignment = Alignment.Center
    ) {
        // Shadow comes before clip so the shadow isn't cut off, and clip comes before background
        // so the chrome fill follows the 12dp rounded corners.
        Column(
            modifier = Modifier
                .width(420.dp)
                .shadow(elevation = 24.dp, shape = RoundedCornerShape(12.dp))
                .clip(RoundedCornerShape(12.dp))
                .background(colors.chrome)
                .border(1.dp, colors.focused, RoundedCornerShape(12.dp))
                // Swallow presses so clicks inside the card don't dismiss the dialog
                .onPress {}
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(
                    imageVector = Icons.Filled.HourglassBottom,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = colors.resolvedAccentSolid
                )
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("Time Machine", style = AppTypography.Typography.titleStyle(), color = colors.textPrimary)
                    Text(
                        "Pick a date range; RenleVo will generate a playlist of tracks you actually listened to in that window.",
                        style = AppTypography.Typography.bodyStyle(),
                        color = colors.textSecondary
                    )
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // isError reflects only whether this field's text parses, not its order relative
                // to the other field.
                OutlinedTextField(
                    value = startText,
                    onValueChange = { startText = it },
                    label = FieldLabels.startLabel(),
                    modifier = Modifier.contentDescription("Start").width(180.dp),
                    isError = startParsed == null,
                    singleLine = true
                )
                OutlinedTextField(
                    value = endText,
                    onValueChange = { endText = it },
                    label = FieldLabels.endLabel(),
                    modifier = Modifier.contentDescription("End").width(180.dp),
                    isError = endParsed == null,
                    singleLine = true
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // Calls the same onDismiss as the backdrop, so both ways of closing behave
                // identically.
                TextButton(onClick = onDismiss) {
                    Text("Cancel", color = colors.textSecondary)
                }
                // The null checks restate what valid already ensures but let the lambda pass
                // non-null dates, since Kotlin does not smart-cast through a separate Boolean.
                // Ordering is enforced only by enabled = valid, not inside the lambda.
                TextButton(
                    onClick = {
                        if (startParsed != null && endParsed != null) onRangeSelected(startParsed, endParsed)
                    },
                    enabled = valid
                ) {
                    // An explicit Text color overrides the button's disabled content color, so the
                    // label dims itself using the same valid flag that drives enabled.
                    Text("Generate", color = if (valid) colors.resolvedAccentSolid else colors.textTertiary)
                }
            }
        }
    }
}
