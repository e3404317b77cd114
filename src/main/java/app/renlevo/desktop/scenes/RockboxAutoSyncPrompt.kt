/*
 * Shows a modal prompt asking whether to auto-sync with a Rockbox player found on a given server.
 * A dimmed full-screen backdrop holds a fixed-width card with a title, a message and two buttons.
 * Title and message text come from AutoSyncPolicy, and each press runs one of the caller's three
 * callbacks. The prompt keeps no state of its own, so the caller decides when to show or remove
 * it.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import app.renlevo.desktop.rockbox.AutoSyncPolicy

/**
 * Each callback runs directly on press and nothing here hides the prompt, so each handler must
 * change the caller's state if the prompt should close.
 */
@Composable
fun RockboxAutoSyncApprovalPrompt(
    serverHost: String,
    playerName: String,
    onSync: () -> Unit,
    onNotThisPlayer: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Colors are read on every recomposition, so a theme switch restyles the open prompt.
    val cc = DesktopThemeColors.colors
    val shape = RoundedCornerShape(AppShapes.Shapes.cardRadius)

    // Half-transparent black covers the whole area, and a press anywhere outside the card runs
    // onDismiss.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .onPress(onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // Modifier order matters here: the shadow comes before clip so it is not cut off, clip
        // comes before background so the fill is rounded, and padding is last so content sits
        // inside the border.
        Column(
            verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.itemGap),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .width(380.dp)
                .shadow(24.dp, shape, clip = false)
                .clip(shape)
                .background(cc.chrome)
                .border(1.dp, cc.focused, shape)
                // Swallows presses so they don't reach the dismissing backdrop
                .onPress { }
                .padding(Dimens.Spacing.outer),
        ) {
            Text(
                text = AutoSyncPolicy.approvalTitle(),
                style = AppTypography.Typography.headline,
                color = cc.textPrimary,
            )
            // Host and player name are passed unchanged to AutoSyncPolicy, which builds the
            // sentence.
            Text(
                text = AutoSyncPolicy.approvalMessage(serverHost, playerName),
                style = AppTypography.Typography.body,
                color = cc.textSecondary,
            )
            // Alignment.End inside spacedBy pushes both buttons to the card's right edge with a
            // rowGap between them.
            Row(
                horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.rowGap, Alignment.End),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Secondary button on the focused color runs onNotThisPlayer.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(AppShapes.Shapes.buttonRadius))
                        .background(cc.focused)
                        .onPress(onNotThisPlayer)
                        .padding(horizontal = Dimens.Spacing.outer, vertical = 10.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        text = "Not this player",
                        style = AppTypography.Typography.label,
                        color = cc.textPrimary,
                    )
                }
                // Primary button on the accent color, placed last so it sits rightmost, runs
                // onSync.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(AppShapes.Shapes.buttonRadius))
                        .background(cc.accentSolid)
                        .onPress(onSync)
                        .padding(horizontal = Dimens.Spacing.outer, vertical = 10.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        text = "Sync it",
                        style = AppTypography.Typography.label,
                        color = cc.onAccent,
                    )
                }
            }
        }
    }
}
