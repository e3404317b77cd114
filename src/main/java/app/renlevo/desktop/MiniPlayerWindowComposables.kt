/*
 * Holds composable slots for the mini-player window: the playback speed popover, a plain
 * more-actions icon, and a variant that draws the same icon inside a dimmed circular badge.
 */
package app.renlevo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.runtime.Composable
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.scenes.PlaybackSpeedPopover
import app.renlevo.desktop.scenes.PlayerLayout

/** Composable slots of the mini-player window. */
object MiniPlayerWindowComposables {

    @Composable
    fun miniPlayerContent() {
        // Uses the mini-player layout variant of the speed popover.
        PlaybackSpeedPopover(PlayerLayout.MINI_PLAYER)
    }

    @Composable
    fun moreActionsIconContent() {
        ArtIcon(
            Icons.Filled.MoreHoriz,
            "More Actions",
        )
    }

    @Composable
    fun miniPlayerBackgroundContent() {
        // A 22 dp circle of black at 38% alpha; clip comes before background so the fill is
        // painted round.
        androidx.compose.foundation.layout.Box(
            modifier = androidx.compose.ui.Modifier
                .size(22.dp)
                .clip(CircleShape)
                .background(androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.38f)),
            contentAlignment = androidx.compose.ui.Alignment.Center,
        ) {
            // A 12 dp icon centered in the 22 dp circle leaves 5 dp on each side.
            androidx.compose.material3.Icon(
                imageVector = androidx.compose.material.icons.Icons.Filled.MoreHoriz,
                contentDescription = "More Actions",
                modifier = androidx.compose.ui.Modifier.size(12.dp),
                tint = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.9f),
            )
        }
    }
}
