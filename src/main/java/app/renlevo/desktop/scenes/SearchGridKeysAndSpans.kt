/*
 * Supplies the item keys, span functions and small full-width composables that a lazy
 * search-results grid uses for its loading, error, section, trigger and recent-searches rows.
 * Every span function returns GridItemSpan(scope.maxLineSpan), so each item spans a whole grid row
 * whatever the column count. Keys are strings prefixed by kind ("artist-", "album-", "track-" and
 * so on), which keeps equal ids from different model types apart within one grid.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Album
import app.renlevo.android.model.Artist
import app.renlevo.android.model.Genre
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress

// ---- Layout constants ----
private val ChipHeight = 34.dp

private val CardHeight = 76.dp

private val ChipPadding = 12.dp

val ItemGap = 12.dp

val ImageSize = 34.dp

private val ChipSpacing = 12.dp

val ArtistItemWidth = 96.dp

/**
 * Centered 28dp spinner. `compact = true` places it in a chip-height slot,
 * `compact = false` in a 60dp-tall box.
 */
@Composable
internal fun stubLoadingIndicator(compact: Boolean) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (compact) ChipHeight else 60.dp),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = DesktopThemeColors.getColors().resolvedAccentSolid
        )
    }
}

@Composable
internal fun ErrorState(
    onRetry: () -> Unit
) {
    // The retry behaviour is entirely the caller's: onRetry is handed straight through as the
    // call-to-action handler.
    showStateMessage(
        status = Icons.Filled.CloudOff,
        headline = "Search couldn't reach the server",
        body = "Check the connection and try again.",
        height = Dp.Unspecified,
        cta = "Retry",
        onCta = onRetry
    )
}

/**
 * maxLineSpan is the number of cells in the current grid line, so in a 4-column grid this returns
 * a span of 4 and the error row fills the width.
 */
internal fun errorStateSpan(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(scope.maxLineSpan)

@Composable
internal fun LaunchedSpacer(
    action: () -> Unit,
    scope: LazyGridItemScope
) {
    // With the constant key Unit, the effect starts once each time this item enters composition
    // and keeps the action it first captured. A lazy grid disposes items scrolled out of view, so
    // scrolling back brings the item into composition again and reruns the action.
    LaunchedEffect(Unit) {
        action()
    }
    // The 1dp full-width box gives the item something to lay out without showing any content.
    Box(modifier = Modifier.fillMaxWidth().height(1.dp))
}

internal fun spacerSpan(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(scope.maxLineSpan)

internal fun loadingSpan(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(scope.maxLineSpan)

/**
 * The index is part of the key, so the same track at two positions gets two keys, for example
 * index 3 with id 42 gives "offline-3-42".
 */
internal fun offlineTrackKey(
    index: Int,
    track: Track
): Any = "offline-$index-${track.id}"

internal fun offlineTrackSpan(
    scope: LazyGridItemSpanScope,
    index: Int,
    track: Track
): GridItemSpan = GridItemSpan(scope.maxLineSpan)

internal fun sectionSpan(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(scope.maxLineSpan)

@Composable
internal fun SectionItem(
    tab: SearchTab,
    scope: LazyGridItemScope
) {
    SceneSectionHeader(tab.title)
}

internal fun artistKey(artist: Artist): Any = "artist-${artist.id}"

internal fun albumKey(album: Album): Any = "album-${album.id}"

/**
 * Genres are keyed by name, so two genres with the same name share a key.
 */
internal fun genreKey(genre: Genre): Any = "genre-${genre.name}"

internal fun genreSpan(
    scope: LazyGridItemSpanScope,
    genre: Genre
): GridItemSpan = GridItemSpan(scope.maxLineSpan)

internal fun playlistKey(playlist: Playlist): Any = "playlist-${playlist.id}"

internal fun playlistSpan(
    scope: LazyGridItemSpanScope,
    playlist: Playlist
): GridItemSpan = GridItemSpan(scope.maxLineSpan)

/**
 * Only the track id is used, so a track keeps its key when its position in the list changes.
 */
internal fun trackKey(
    index: Int,
    track: Track
): Any = "track-${track.id}"

internal fun trackSpan(
    scope: LazyGridItemSpanScope,
    index: Int,
    track: Track
): GridItemSpan = GridItemSpan(scope.maxLineSpan)

internal fun albumSpan(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(scope.maxLineSpan)

/**
 * The key comes from the hit's track id, and the index is not part of it.
 */
internal fun lyricKey(
    index: Int,
    hit: LyricSearchHit
): Any = "lyric-${hit.track.id}"

internal fun lyricSpan(
    scope: LazyGridItemSpanScope,
    index: Int,
    hit: LyricSearchHit
): GridItemSpan = GridItemSpan(scope.maxLineSpan)

internal fun fullSpan(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(scope.maxLineSpan)

/** A span over the whole row, as [fullSpan] (the recent searches' card of [AlbumCard]). */
internal fun maxLineSpan(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(scope.maxLineSpan)

@Composable
internal fun RecentSearchesSection(
    onClear: () -> Unit,
    scope: LazyGridItemScope
) {
    // The colors are read once and used by both labels, so the header and the Clear action follow
    // the same theme.
    val colors = DesktopThemeColors.getColors()

    // Section header
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = Dimens.spacing.gap),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            "Recent Searches",
            color = colors.textSecondary,
            style = AppTypography.typography.sectionTitle
        )

        // Pushes the Clear action to the end of the row
        Box(Modifier.weight(1f))

        // Tapping this label calls onClear, which is the only action this section wires up.
        Text(
            "Clear",
            modifier = Modifier
                .onPress(onClear)
                .padding(Dimens.spacing.padding),
            color = colors.textTertiary,
            style = AppTypography.typography.actionLabel
        )
    }
}
