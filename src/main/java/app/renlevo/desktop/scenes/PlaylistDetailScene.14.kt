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

    /// Inline star-rating strip for a track's rating, clamped to 0–5.
    @Composable
    private fun trackStarRating(rating: Int, colors: DesktopColors) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(1.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A negative rating draws no stars and anything above 5 draws five; for example, 7
            // shows 5 stars.
            repeat(rating.coerceIn(0, 5)) {
                Icon(
                    imageVector = Icons.Filled.Star,
                    contentDescription = null,
                    modifier = Modifier.size(9.dp),
                    tint = colors.resolvedAccentSolid,
                )
            }
        }
    }

    /// Quality tier badge for a track row; the badge setting comes from the composition local.
    @Composable
    private fun trackRowContent(track: Track) {
        // The setting is read from the nearest provider of the composition local rather than
        // passed in by the caller.
        val qualityBadgeEnabled = LocalQualityBadgeEnabled.current
        QualityTierBadge(track, qualityBadgeEnabled)
    }

    /// Per-row download indicator / toggle.
    @Composable
    private fun trackDownloadIndicator(
        downloaded: Boolean,
        onClick: (() -> Unit)?,
        colors: DesktopColors,
        disconnectedFolder: Boolean = false,
    ) {
        // This check comes before the downloaded and onClick checks, so a disconnected folder
        // always shows the dimmed icon, whatever those values are.
        if (disconnectedFolder) {
            // Downloaded to a folder that isn't connected: shown dimmed, with no interaction.
            Icon(
                imageVector = Icons.Filled.ArrowCircleDown,
                contentDescription = "Downloaded to a folder that is not connected",
                modifier = Modifier.size(12.dp).alpha(0.4f),
                tint = colors.textTertiary,
            )
            return
        }
        if (!downloaded && onClick == null) return  // not cached & can't be cached: no affordance
        val label = if (downloaded) "Downloaded" else "Download"
        val tint = if (downloaded) colors.resolvedAccentSolid else colors.textTertiary
        val base = Modifier.size(12.dp)
        // Only an undownloaded row gets a press handler, so a downloaded icon is inert even when
        // onClick is given; downloading is offered here, but removal is not.
        val mod = if (!downloaded && onClick != null) base.then(Modifier.onPress(onClick)) else base
        Icon(imageVector = Icons.Filled.ArrowCircleDown, contentDescription = label, modifier = mod, tint = tint)
    }

    /// Per-row favorite toggle.
    @Composable
    private fun trackFavoriteButton(isFavorite: Boolean, onToggle: () -> Unit, colors: DesktopColors) {
        // The press handler sits on the 24dp box rather than on the 14dp icon, so the tap target
        // is larger than the glyph.
        Box(
            modifier = Modifier
                .size(24.dp)
                .clip(RoundedCornerShape(AppShapes.Shapes.iconButtonRadius()))
                .onPress(onToggle),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                contentDescription = if (isFavorite) "Unfavorite" else "Favorite",
                modifier = Modifier.size(14.dp),
                tint = if (isFavorite) colors.accentSolid else colors.textTertiary,
            )
        }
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
