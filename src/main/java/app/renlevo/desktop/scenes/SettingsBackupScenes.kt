/*
 * Shows a modal backup and restore alert driven by the state flow of `BackupController`, plus a
 * small button used for its actions. The host collects the state and draws nothing while it is
 * null. Otherwise it shows a dimmed full-window backdrop with a centered panel whose title and
 * message come from the controller's helpers for the current state. Each button routes back to a
 * controller call, and the alert stays up until the collected state becomes null.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress
import app.renlevo.desktop.data.BackupController
import app.renlevo.desktop.data.BackupController.BackupState

// Modal alert for backup and restore that adapts its text and buttons to the
// current state. Tapping the backdrop dismisses it, like the cancel action.
@Composable
fun SettingsBackupAlertHost(controller: BackupController) {
    val state by controller.state.collectAsState()
    // Returning early on null also drops the backdrop, so no full-window tap catcher sits over the
    // screen when there is nothing to show.
    val current = state ?: return
    val c = DesktopThemeColors.current

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .onPress { controller.cancel() },
        contentAlignment = Alignment.Center,
    ) {
        // Modifier order matters here: shadow comes before clip so the shadow isn't cut off, clip
        // comes before background so the fill gets rounded corners, and padding comes last so the
        // content sits inside the border.
        Column(
            modifier = Modifier
                .width(420.dp)
                .shadow(24.dp, RoundedCornerShape(AppShapes.large))
                .clip(RoundedCornerShape(AppShapes.large))
                .background(c.chrome)
                .border(1.dp, c.focused, RoundedCornerShape(AppShapes.large))
                // Consume taps on the panel so they don't reach the backdrop.
                .onPress {}
                .padding(Dimens.inset),
            verticalArrangement = Arrangement.spacedBy(Dimens.columnGap),
        ) {
            Text(BackupController.title(current), color = c.textPrimary, style = AppTypography.title)
            Text(BackupController.message(current), color = c.textSecondary, style = AppTypography.body)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Dimens.rowGap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only Confirm gets the Cancel and Restore pair; every other state takes the else
                // branch, so, for example, a Restored state with canUndo false shows OK alone.
                if (current is BackupState.Confirm) {
                    AlertButton("Cancel", placed = false) { controller.cancel() }
                    // The weighted spacer takes all leftover width, pushing the secondary button
                    // to the left edge and the primary button to the right.
                    Spacer(Modifier.weight(1f))
                    AlertButton("Restore", placed = true) { controller.confirmRestore() }
                } else {
                    // Undo is only offered when the state allows it; every state
                    // closes with OK.
                    if (current is BackupState.Restored && current.canUndo) {
                        AlertButton("Undo", placed = false) { controller.runPendingAction() }
                    }
                    Spacer(Modifier.weight(1f))
                    AlertButton("OK", placed = true) { controller.cancel() }
                }
            }
        }
    }
}

@Composable
private fun AlertButton(label: String, placed: Boolean, onClick: () -> Unit) {
    val c = DesktopThemeColors.current
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(AppShapes.small))
            .background(if (placed) c.accentSolid else c.focused)
            .onPress(onClick)
            .padding(horizontal = Dimens.inset, vertical = 8.dp),
    ) {
        Text(
            label,
            color = if (placed) c.onAccent else c.textPrimary,
            style = AppTypography.button,
        )
    }
}
