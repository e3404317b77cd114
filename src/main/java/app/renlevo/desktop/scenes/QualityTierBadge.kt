package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.renlevo.android.model.AlbumDetailSource
import app.renlevo.android.model.AlbumTrackLoader
import app.renlevo.android.model.LossyQuality
import app.renlevo.android.model.QualityLabelFactory
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackColumns
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors

// Compact quality badge ("Hi-Res", "Lossless", "High") shown on track tiles.

@Composable
fun AlbumTileQualityRow(albumId: String) {
    // When this check fails, nothing is drawn, not even the reserved space below.
    if (!TrackColumns.identity(LocalLosslessEnabled.current)) return
    val record = LocalCurrentRecord.current
    val albumKey = record?.currentAlbumId().orEmpty()
    // Either the record's album or this tile's album changing gives a new key, which restarts the
    // fetch.
    val key = "$albumKey\n$albumId"
    // Holds the fetch key together with its result, so a stale result is ignored.
    val loaded: MutableState<Pair<String, LossyQuality?>?> = remember { mutableStateOf(null) }
    LaunchedEffect(key) {
        // Without a record no fetch runs, so no badge is drawn for this key.
        val src = record ?: return@LaunchedEffect
        loaded.value = key to AlbumTrackLoader.instance.loadTracks(albumId, src)
    }
    // An invisible "Lossless" label reserves the badge's space; the loaded badge
    // is drawn over it at the top-left.
    Box(contentAlignment = Alignment.TopStart) {
        // The placeholder's semantics are cleared so screen readers do not announce the invisible
        // "Lossless".
        Box(Modifier
            .alpha(0f)
            .clearAndSetSemantics {}) { QualityTierLabel(LossyQuality.LOSSLESS) }
        // While a fetch for the current key is running, an older result is hidden rather than
        // shown. A null quality draws nothing.
        loaded.value?.takeIf { it.first == key }?.second?.let { QualityTierLabel(it) }
    }
}

@Composable
fun QualityTierBadge(
    track: Track,
    losslessEnabled: Boolean = LocalQualityBadgeEnabled.current,
) {
    // Unless a value is passed, losslessEnabled comes from the composition local, which defaults
    // to true.
    QualityTierLabel(QualityLabelFactory.instance.qualityFor(track, losslessEnabled))
}

val LocalCompactBadge = staticCompositionLocalOf { false }
val LocalLosslessEnabled = staticCompositionLocalOf { false }

/**
 * Record currently in view. Part of [AlbumTileQualityRow]'s fetch key; null when
 * there is none, in which case no quality is fetched.
 */
val LocalCurrentRecord = staticCompositionLocalOf<AlbumDetailSource?> { null }
