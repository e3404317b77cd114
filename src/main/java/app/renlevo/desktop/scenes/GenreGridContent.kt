package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.background
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Album
import app.renlevo.android.model.Artist
import app.renlevo.android.model.FavoriteIds
import app.renlevo.android.model.Genre
import app.renlevo.android.model.SortMode2
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.primaryButton
import app.renlevo.desktop.tileClickable

/**
 * The items of a genre's page in [grid]: the header (name, note, Play All, Shuffle, Refresh, the
 * Albums/Artists switch when [onToggleAll] is given, the sort menu and the filter), then the
 * genre's albums ([filteredAlbums], in [sortMode]) or, while [showTracks], its artists
 * ([filteredArtists]), then its songs under [tracksTitle].
 */
@Suppress("LongParameterList", "UNUSED_PARAMETER")
internal fun genreGridContent(
    albums: List<Album>,
    showTracks: Boolean,
    artists: List<Artist>,
    showArtists: Boolean,
    filteredArtists: List<Artist>,
    filteredAlbums: List<Album>,
    tracks: List<Track>,
    isLoading: Boolean,
    tracksTitle: String?,
    sortMode: SortMode2?,
    isOffline: Boolean,
    genre: Genre,
    onRetry: (() -> Unit)?,
    onToggleAll: ((Boolean) -> Unit)?,
    onShuffle: () -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
    gridState: LazyGridState,
    itemCount: Int,
    onSortModeChange: ((SortMode2) -> Unit)?,
    query: MutableState<String>,
    showAlbums: Boolean,
    colors: DesktopColors,
    onArtistShuffle: ((Artist) -> Unit)?,
    onArtistOpen: ((Artist) -> Unit)?,
    trackCacheContent: @Composable (String, Modifier) -> Unit,
    onAlbumShuffle: ((Album) -> Unit)?,
    onAlbumOpen: ((Album) -> Unit)?,
    onAlbumPlay: ((Album) -> Unit)?,
    onPlayAll: () -> Unit,
    onRefresh: () -> Unit,
    onPlayTracks: (List<Track>, Int) -> Unit,
    selection: SongListSelectionState<String>,
    trackActions: ((Track, () -> Unit) -> List<MenuEntry>)?,
    headerNote: String?,
    favorites: FavoriteIds,
    onTrackPlay: ((Track) -> Unit)?,
    selectedIds: Set<String>,
    onTrackSelect: ((Track) -> Unit)?,
    albumTrackCounts: Map<String, Int>,
    onQueryChange: ((String) -> Unit)?,
    isPlayable: Boolean,
    grid: LazyGridScope,
) = with(grid) {
    item(span = { GridItemSpan(maxLineSpan) }) {
        Column(verticalArrangement = Arrangement.spacedBy(Dimens.small), modifier = Modifier.padding(bottom = Dimens.small)) {
            genreHeader(
                genre, onBack = null, selectedTab = showTracks, onTabSelected = onToggleAll?.takeIf { showArtists },
                query = query.value, onQueryChange = { query.value = it; onQueryChange?.invoke(it) },
                showShuffle = isPlayable && (tracks.isNotEmpty() || albums.isNotEmpty()), onShuffle = onShuffle, onPlay = onPlayAll,
                sortMode = sortMode?.takeIf { !showTracks && albums.isNotEmpty() }, onSortChange = onSortModeChange,
            )
            val counts = listOfNotNull(GenreUtils.albumCountLabel(genre.albumCount), GenreUtils.songCountLabel(genre.songCount))
            if (counts.isNotEmpty()) Text(counts.joinToString(" · "), style = AppTypography.bodySmall, color = colors.textTertiary)
            headerNote?.let { Text(it, style = AppTypography.bodySmall, color = colors.textSecondary) }
            primaryButton("Refresh", onRefresh, primary = false)
        }
    }
    when {
        albums.isEmpty() && isLoading -> item(span = { GridItemSpan(maxLineSpan) }) { EmptyStateView() }
        albums.isEmpty() && tracks.isEmpty() -> item(span = { GridItemSpan(maxLineSpan) }) {
            Row(horizontalArrangement = Arrangement.spacedBy(Dimens.small), verticalAlignment = Alignment.CenterVertically) {
                Text(if (isOffline) "Nothing of this genre is downloaded." else "Nothing found in this genre.",
                    color = colors.textTertiary, style = AppTypography.bodyMedium)
                if (onRetry != null) primaryButton("Retry", onRetry, primary = false)
            }
        }
        showTracks -> {
            if (artists.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) {
                Text("No artists in this genre.", color = colors.textTertiary, style = AppTypography.bodyMedium)
            }
            val artistCells = ArtistGridItems(filteredArtists, trackCacheContent, { onArtistOpen?.invoke(it) }, { onArtistShuffle?.invoke(it) }, emptySet(), colors)
            items(filteredArtists.size, key = { "artist-${filteredArtists[it].id}" }) { artistCells.renderArtistGridItem(this, it) }
        }
        else -> {
            val shown = sortMode?.sortAlbums(filteredAlbums, SortMode2.Context(genre.name, null)) ?: filteredAlbums
            items(shown, key = { "album-${it.id}" }) { album ->
                AlbumTile(
                    album,
                    onClick = onAlbumOpen?.let { { it(album) } },
                    onPlay = onAlbumPlay?.let { { it(album) } },
                    onMore = onAlbumShuffle?.let { { it(album) } },
                    coverContent = trackCacheContent,
                )
            }
        }
    }
    if (tracks.isNotEmpty()) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            Text(tracksTitle ?: "Songs", style = AppTypography.titleMedium, color = colors.textPrimary, modifier = Modifier.padding(top = Dimens.medium))
        }
        items(tracks.size, key = { "track-$it-${tracks[it].id}" }, span = { GridItemSpan(maxLineSpan) }) { index ->
            val track = tracks[index]
            val selected = track.id in selectedIds || selection.isSelected(track.id)
            val play = { onTrackPlay?.invoke(track) ?: onPlayTracks(tracks, index) }
            // The library's song row; its menu is the selection's when it holds the row, else the song's own.
            val chosen = selectedTracksFor(selection, track, tracks)
            RenleVoContextMenuArea({ trackMenuItems(chosen) { trackActions?.invoke(track, play).orEmpty() } }) {
                SongRow.renderLibraryTrackRow(track, index, false, play, trackCacheContent, isUploading = selected, queueTracks = chosen.takeIf { it.size > 1 },
                    onSelectQueueTracks = { mode -> toggleTrackSelection(selection, mode, track, tracks) }, isFavorite = favorites.isFavorite(track.id, track.isStarred))
            }
        }
    }
}
