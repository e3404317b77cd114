/*
 * Draws a flame icon for popular tracks inside a fixed-width, centred gutter, and reloads
 * popularity data through AppController when the album, the popularity source setting or the track
 * IDs change. PopularTracksEffect reads the settings flow as Compose state, so a settings change
 * recomposes it and, through the effect keys, restarts the load. A helper maps each backend to the
 * name shown to the user. The file also defines shared padding sizes and a composition local
 * holding a tag set that is empty by default.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.renlevo.android.model.Album
import app.renlevo.android.model.FlameState
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppController
import app.renlevo.desktop.DesktopThemeColors

@Composable
internal fun PopularFlameMark(
    flame: FlameState,
    iconSize: Dp,
    gutterWidth: Dp,
    modifier: Modifier = Modifier,
) {
    // The gutter always takes gutterWidth, even when no icon is drawn, so rows with and without a
    // flame keep aligned columns.
    Box(
        modifier = modifier.width(gutterWidth),
        contentAlignment = Alignment.Center,
    ) {
        // Only FLAME draws the icon; any other state leaves the gutter empty.
        if (flame == FlameState.FLAME) {
            Icon(
                imageVector = Icons.Filled.LocalFireDepartment,
                contentDescription = "Popular",
                modifier = Modifier.size(iconSize).testTag(TAG_FLAME),
                tint = DesktopThemeColors.palette.highlight,
            )
        }
    }
}

@Composable
internal fun PopularTracksEffect(
    appController: AppController,
    album: Album?,
    tracks: List<Track>,
) {
    val sourcePreference =
        appController.settingsStore()
            .settings()
            .collectAsState()
            .value
            .popularTrackSource
    val albumId = album?.id
    // Keying on IDs restarts the load only when the IDs or their order change, not when other
    // track fields differ.
    val trackIds = tracks.map { it.id }
    // Reloads whenever the album, the popularity source or the track list changes.
    LaunchedEffect(albumId, sourcePreference, trackIds) {
        appController.loadPopularTracks(album = album, tracks = tracks)
    }
}

/** The name of the service [source] under the album page's flames. */
internal fun popularTrackSourceLabel(source: app.renlevo.android.model.PopularTrackSource): String = when (source) {
    app.renlevo.android.model.ScrobbleBackend.SERVER -> "your server"
    app.renlevo.android.model.ScrobbleBackend.LAST_FM -> "Last.fm"
    app.renlevo.android.model.ScrobbleBackend.LISTEN_BRAINZ -> "ListenBrainz"
    app.renlevo.android.model.ScrobbleBackend.OFF -> "nowhere"
}

/**
 * Test tag on the flame icon, which lets UI tests find it.
 */
private const val TAG_FLAME = "popular-flame"
internal val paddingSmall = 6.dp
internal val paddingMedium = 10.dp
internal val paddingLarge = 12.dp
/**
 * A static local: providing a new set recomposes the whole subtree under the provider, not only
 * the readers.
 */
internal val LocalTagSet: ProvidableCompositionLocal<Set<String>> = staticCompositionLocalOf { emptySet<String>() }
