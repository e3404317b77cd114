/*
 * Shows a modal editor over a dimmed backdrop, where the user reorders and hides the actions of
 * the song menu for the desktop target. The sheet keeps no state of its own. Each arrow or eye
 * press builds a new SongMenuLayout from the current one and passes it to onChange, so the caller
 * must store that value and feed it back in as layout for the list to update. SongMenuSheet reads
 * the resolved order once per composition and hands each entry to SongMenuEditorRow, which draws
 * one line of three EditorButton controls.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import app.renlevo.android.model.SongMenuAction
import app.renlevo.android.model.SongMenuLayout
import app.renlevo.android.model.SongMenuTarget
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Tooltip

@Composable
fun SongMenuSheet(layout: SongMenuLayout, onChange: (SongMenuLayout) -> Unit, onDismiss: () -> Unit) {
    val colors = DesktopThemeColors.current
    // The move callbacks below offset each row's index in this list, so the rows must be drawn in
    // exactly this order for the target positions to be correct.
    val entries: List<SongMenuAction> = layout.resolveOrder(SongMenuTarget.DESKTOP)
    // The backdrop fills the window, and any press on it that the sheet does not consume calls
    // onDismiss.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)).onPress(onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.width(440.dp)
                .heightIn(max = 620.dp)
                .shadow(24.dp, RoundedCornerShape(AppShapes.large))
                .clip(RoundedCornerShape(AppShapes.large))
                .background(colors.chrome)
                .border(1.dp, colors.focused, RoundedCornerShape(AppShapes.large))
                // Swallows clicks so they don't reach the dismissing scrim behind the sheet
                .onPress { }
                .padding(Dimens.spacingLarge),
            verticalArrangement = Arrangement.spacedBy(Dimens.spacingMedium),
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Song menu",
                    style = AppTypography.titleMedium,
                    color = colors.textPrimary,
                )
                // This weighted empty box acts as a spacer that pushes the Done button to the
                // right edge of the header.
                Box(modifier = Modifier.weight(1f))
                Box(
                    modifier = Modifier.clip(RoundedCornerShape(AppShapes.small))
                        .background(colors.accentSolid)
                        .onPress(onDismiss)
                        .padding(horizontal = Dimens.spacingLarge, vertical = 8.dp),
                ) {
                    Text("Done", style = AppTypography.labelLarge, color = colors.onAccent)
                }
            }
            // With weight(1f, fill = false), the list takes only the height it needs but shrinks
            // inside the 620 dp cap. Only this section then scrolls, while the header, hint and
            // reset button stay in view.
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f, fill = false).verticalScroll(rememberScrollState()),
            ) {
                // For example, with five entries, row 0 gets canMoveUp false and row 4 gets
                // canMoveDown false. Pressing down on row 2 calls moveAction(entry, 3, DESKTOP).
                entries.forEachIndexed { index, entry ->
                    key(entry) {
                        SongMenuEditorRow(
                            label = ContextMenuLabels.labelFor(entry),
                            isHidden = entry in layout.hidden,
                            canHide = layout.canHide(entry, SongMenuTarget.DESKTOP),
                            canMoveUp = index > 0,
                            canMoveDown = index < entries.lastIndex,
                            onMoveUp = { onChange(layout.moveAction(entry, index - 1, SongMenuTarget.DESKTOP)) },
                            onMoveDown = { onChange(layout.moveAction(entry, index + 1, SongMenuTarget.DESKTOP)) },
                            onToggle = { onChange(layout.toggleHidden(entry, SongMenuTarget.DESKTOP)) },
                        )
                    }
                }
            }
            Text(
                "Use the arrows to reorder. The eye hides an action. The order applies to a song's " +
                    "menu and to the Now Playing menu, and an action still shows only where it applies.",
                style = AppTypography.bodySmall,
                color = colors.textTertiary,
            )
            // This one-pixel box is a divider that separates the list and hint from the reset
            // control.
            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(colors.focused))
            // When layout.isEmpty is true, the button is dimmed to 0.4 and gets no press handler,
            // so it cannot fire. Otherwise a press replaces the whole layout with
            // SongMenuLayout.Default through onChange.
            Box(
                modifier = Modifier.clip(RoundedCornerShape(AppShapes.small))
                    .alpha(if (layout.isEmpty) 0.4f else 1f)
                    .then(if (layout.isEmpty) Modifier else Modifier.onPress { onChange(SongMenuLayout.Default) })
                    .padding(horizontal = Dimens.spacingSmall, vertical = 6.dp),
            ) {
                Text(
                    "Reset to Default",
                    style = AppTypography.labelMedium,
                    color = colors.resolvedAccentSolid,
                )
            }
        }
    }
}

/**
 * The row holds no state. The flags and callbacks it receives are all computed by the caller from
 * the layout and the row's index.
 */
@Composable
private fun SongMenuEditorRow(
    label: String,
    isHidden: Boolean,
    canHide: Boolean,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onToggle: () -> Unit,
) {
    val colors = DesktopThemeColors.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp, horizontal = Dimens.spacingSmall),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.spacingSmall),
    ) {
        Text(
            label,
            modifier = Modifier.weight(1f).alpha(if (isHidden) 0.35f else 1f),
            style = AppTypography.labelMedium,
            color = colors.textPrimary,
        )
        // The icon and tooltip text both follow isHidden. When canHide is false, the toggle cannot
        // be pressed in either state.
        EditorButton(
            icon = if (isHidden) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
            description = if (isHidden) "Show $label in the song menu" else "Hide $label from the song menu",
            enabled = canHide,
            onClick = onToggle,
        )
        EditorButton(Icons.Filled.KeyboardArrowUp, "Move Up", canMoveUp, onMoveUp)
        EditorButton(Icons.Filled.KeyboardArrowDown, "Move Down", canMoveDown, onMoveDown)
    }
}

/**
 * A disabled button is dimmed to 0.3 and gets no press handler, but its tooltip still shows the
 * description.
 */
@Composable
private fun EditorButton(icon: ImageVector, description: String, enabled: Boolean, onClick: () -> Unit) {
    val colors = DesktopThemeColors.current
    Tooltip(description) {
        Box(
            modifier = Modifier.clip(RoundedCornerShape(AppShapes.small))
                .alpha(if (enabled) 1f else 0.3f)
                .then(if (enabled) Modifier.onPress(onClick) else Modifier)
                .padding(4.dp),
        ) {
            // The same description serves as both the tooltip text and the icon's accessibility
            // description.
            Icon(icon, description, modifier = Modifier.size(18.dp), tint = colors.textSecondary)
        }
    }
}
