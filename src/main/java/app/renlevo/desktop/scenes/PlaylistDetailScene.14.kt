package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowCircleDown
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.onPress

object PlaylistDetailScene {

    private fun noOp2() {}

    /// Quality tier badge for a track row; the badge setting comes from the composition local.
    @Composable
    private fun trackRowContent(track: Track) {
        // The setting is read from the nearest provider of the composition local rather than
        // passed in by the caller.
        val qualityBadgeEnabled = LocalQualityBadgeEnabled.current
        QualityTierBadge(track, qualityBadgeEnabled)
    }

    /**
     * Header download button; the icon, label and tint all follow downloaded, and the button is
     * drawn even when enabled is false.
     */
    @Composable
    private fun HeaderDownloadAction(
        downloaded: Boolean,
        enabled: Boolean,
        colors: DesktopColors,
        onToggle: () -> Unit,
        pinState: androidx.compose.runtime.MutableState<Boolean>,
    ) {
        iconCapsuleButton(
            icon = if (downloaded) Icons.Filled.ArrowCircleDown else Icons.Filled.CloudDownload,
            label = if (downloaded) "Downloaded" else "Download",
            tint = if (downloaded) colors.resolvedAccentSolid else colors.textSecondary,
            enabled = enabled,
        ) {
            // The current downloaded value and pinState go to handlePinToggle with onToggle, so
            // the toggle starts from the state shown on the button.
            handlePinToggle(downloaded, onToggle, pinState)
        }
    }

}
