/*
 * Shows one custom row's playlists as a scrolling grid: a header spanning all columns, then one
 * tile per playlist in list order. Each tile gets a label derived from the playlist name and
 * callbacks that pass that same playlist back to the caller. An empty list swaps the tiles for a
 * single centred message.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.PathGrouper
import app.renlevo.android.model.Playlist
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens

/**
 * Grid of playlists for a custom collection row: a full-width title, then one tile per playlist,
 * or a placeholder message when the list is empty.
 */
@Composable
fun CustomRowPlaylistsScene(
    title: String,
    list: List<Playlist>,
    collapsePaths: Boolean,
    separator: String,
    selected: Boolean,
    onSelectPlaylist: (Playlist) -> Unit,
    onPlayPlaylist: (Playlist) -> Unit,
    onPlayPlaylistShuffled: (Playlist) -> Unit,
    artwork: @Composable (String, Modifier) -> Unit,
) {
    // The theme colours are read once here and shared by the header and placeholder text.
    val c = DesktopThemeColors.colors
    val cells = densityAdaptiveCells(180.dp, DefaultTileWidth)
    LazyVerticalGrid(
        columns = cells,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = Dimens.spacing.gutter,
            top = Dimens.spacing.gutter,
            end = Dimens.spacing.gutter,
            bottom = Dimens.spacing.contentBottomPadding,
        ),
        verticalArrangement = Arrangement.spacedBy(Dimens.spacing.rowSpacing),
        horizontalArrangement = Arrangement.spacedBy(Dimens.spacing.cellSpacing),
    ) {
        // The span of maxLineSpan makes the header fill a whole row, so the first tile always
        // starts on the next line, whatever the column count.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Text(
                text = title,
                modifier = Modifier.padding(bottom = Dimens.spacing.labelGap),
                style = AppTypography.typography.label,
                color = c.textPrimary,
            )
        }
        if (list.isEmpty()) {
            // This also spans the full row, so the message sits centred under the header rather
            // than in a single cell.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Box(
                    modifier = Modifier.fillMaxSize().padding(Dimens.spacing.gutter),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "No playlist matches yet.",
                        style = AppTypography.typography.body,
                        color = c.textTertiary,
                    )
                }
            }
            // This leaves the grid builder early, so the items call below never runs for an empty
            // list, while the header added above still shows.
            return@LazyVerticalGrid
        }
        // Keys come from playlist ids, so ids must be unique within the list, since a lazy grid
        // rejects duplicate keys. The key keeps each tile's state with its playlist when the list
        // reorders.
        items(
            count = list.size,
            key = { index -> list[index].id },
            contentType = { null },
        ) { index ->
            val playlist = list[index]
            // Only the displayed text uses this label, which depends on collapsePaths and
            // separator; the tile and all callbacks still get the unchanged playlist.
            val displayLabel = PathGrouper.lastSegmentIf(
                path = playlist.name,
                enabled = collapsePaths,
                separator = separator,
            )
            // Each lambda captures the playlist at this index, so a click, play or shuffle reports
            // the tile's own playlist to the caller.
            PlaylistTile(
                playlist = playlist,
                displayLabel = displayLabel,
                selected = selected,
                onClick = { onSelectPlaylist(playlist) },
                onPlay = { onPlayPlaylist(playlist) },
                onShuffle = { onPlayPlaylistShuffled(playlist) },
                artwork = artwork,
            )
        }
    }
}
