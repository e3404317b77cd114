package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import app.renlevo.desktop.primaryButton

/**
 * Picker shown when the user opens an album/playlist with a saved
 * resume position. Three options:
 *  - Continue: resume at the saved position.
 *  - Start Over: ignore the saved position and start from the beginning.
 *  - Cancel: go back without opening anything.
 *
 * @param isPlaylist switches copy only.
 * @param albumTitle the album title shown in the body for albums.
 * @param resumeTrackTitle the track shown in the body for playlists.
 * @param title overrides the heading when set.
 * @param message overrides the body text when set.
 */
@Composable
fun ContinuePrompt(
    trackIndex: Int,
    trackCount: Int,
    onContinue: () -> Unit,
    onStartOver: () -> Unit,
    onCancel: () -> Unit,
    albumTitle: String? = null,
    isPlaylist: Boolean = false,
    resumeTrackTitle: String? = null,
    title: String? = null,
    message: String? = null,
) {
    val colors = DesktopThemeColors.current
    // The dimmed backdrop fills the window and runs onCancel when pressed, so a press outside the
    // panel behaves the same as the Cancel button.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)).onPress(onCancel),
        contentAlignment = Alignment.Center,
    ) {
        // Panel
        Column(
            modifier = Modifier
                .width(440.dp)
                .shadow(24.dp, RoundedCornerShape(AppShapes.large))
                .clip(RoundedCornerShape(AppShapes.large))
                .background(colors.chrome)
                .border(1.dp, colors.focused, RoundedCornerShape(AppShapes.large))
                .onPress { /* swallow so clicks on the panel don't cancel */ }
                .padding(Dimens.outer),
            verticalArrangement = Arrangement.spacedBy(Dimens.columnGap),
        ) {
            // A non-null title wins outright; isPlaylist only picks the default heading.
            Text(title ?: if (isPlaylist) "Continue playlist?" else "Continue album?",
                style = AppTypography.title, color = colors.textPrimary)
            // A non-null message replaces both defaults. Without it, a null resumeTrackTitle or
            // albumTitle falls back to generic wording, so the body never shows "null".
            Text(message ?: if (isPlaylist) {
                    "Pick up from \"${resumeTrackTitle ?: "where you left off"}\" or start from the beginning?"
                } else {
                    "You stopped partway through ${albumTitle ?: "this album"}. Continue where you left off, or start from the first track?"
                },
                style = AppTypography.body, color = colors.textSecondary)

            // Alignment.End in spacedBy packs the buttons against the right edge and keeps a fixed
            // gap between them, whatever the panel width.
            androidx.compose.foundation.layout.Row(
                horizontalArrangement = Arrangement.spacedBy(Dimens.rowGap, Alignment.End),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Continue is the only button with the primary style. It sits first in the row, so
                // it is the leftmost of the right-aligned group.
                primaryButton("Continue", onContinue)
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(AppShapes.medium))
                        .background(colors.focused)
                        .onPress(onStartOver)
                        .padding(horizontal = Dimens.outer, vertical = 10.dp),
                    contentAlignment = Alignment.TopStart,
                ) { Text("Start Over", style = AppTypography.button, color = colors.textPrimary) }
                // This button calls the same onCancel as the backdrop. Any change to cancel
                // handling reaches both paths.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(AppShapes.medium))
                        .background(colors.focused)
                        .onPress(onCancel)
                        .padding(horizontal = Dimens.outer, vertical = 10.dp),
                    contentAlignment = Alignment.TopStart,
                ) { Text("Cancel", style = AppTypography.button, color = colors.textPrimary) }
            }
        }
    }
}
