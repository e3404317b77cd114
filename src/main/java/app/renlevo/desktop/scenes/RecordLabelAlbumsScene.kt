/*
 * Renders one record label's albums as a scrollable grid, taking a list the caller has already
 * loaded. The albums are sorted once per change of list or sort mode. The grid then shows a
 * full-width header, followed by either an empty-state message or one tile per album. Play, like
 * and menu actions go back to the caller along with the album they belong to, and cover drawing is
 * left to the `albumCover` lambda.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import app.renlevo.android.model.Album
import app.renlevo.android.model.ScopedAlbumSort
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors

/**
 * Album grid for one record label, with the label name as a header and an
 * optional sort menu. Takes the already-loaded albums rather than kicking off
 * its own fetch.
 */
@Composable
fun RecordLabelAlbumsScene(
    title: String,
    albums: List<Album>,
    loading: Boolean,
    onAlbumPlay: (Album) -> Unit,
    onAlbumLike: (Album) -> Unit,
    onAlbumMenu: (Album) -> Unit,
    albumCover: @Composable (String, Modifier) -> Unit,
    sortMode: ScopedAlbumSort? = null,
    onSortModeChange: ((ScopedAlbumSort) -> Unit)? = null,
) {
    val colors = DesktopThemeColors.getColors()
    // Sorted by `sortMode` when one is given; otherwise the list keeps its own order.
    val sortedAlbums = remember(albums, sortMode) {
        // `remember` is keyed on both `albums` and `sortMode`, so the sort runs again only when
        // one of them changes, not on every recomposition.
        sortMode?.sortAlbums(albums, ScopedAlbumSort.Context.EMPTY) ?: albums
    }

    // The column count comes from `densityAdaptiveCells` using the scene's small and medium
    // spacing, so the number of columns depends on the available width rather than being fixed.
    val cellStrategy = densityAdaptiveCells(
        AlbumsScene.smallSpacing,
        AlbumsScene.mediumSpacing,
    )

    // Content padding is the page spacing on the start, top and end edges, while the bottom uses
    // its own `pageBottom` value.
    LazyVerticalGrid(
        columns = cellStrategy,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            Dimens.Spacing.page(),
            Dimens.Spacing.page(),
            Dimens.Spacing.page(),
            Dimens.Spacing.pageBottom(),
        ),
        verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.gap()),
        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.gap()),
    ) {
        // Spanning `maxLineSpan` keeps the header on its own full row whatever the column count
        // is.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Row(
                modifier = Modifier.padding(bottom = Dimens.Spacing.inset()),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.rowGap()),
            ) {
                Text(
                    text = title,
                    style = AppTypography.Typography.sectionTitle(),
                    color = colors.textPrimary,
                )
                // The sort menu needs both a mode and a change callback, and it is hidden when
                // there are no albums to sort. Letter controls are switched off in this scene.
                if (sortMode != null && onSortModeChange != null && sortedAlbums.isNotEmpty()) {
                    AlbumsScene.scopedAlbumSortMenu(
                        sortMode = sortMode,
                        showLetterControls = false,
                        onSortModeChange = onSortModeChange,
                    )
                }
            }
        }

        // An empty list shows one of two messages: the searching text while `loading` is true, and
        // the server explanation once loading has finished with nothing found.
        if (sortedAlbums.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(Dimens.Spacing.page()),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = if (loading) "Looking through your albums..."
                        else "Your server does not list a record label for any album, so there is nothing to show here. That is what the server answered, not what your library holds.",
                        style = AppTypography.Typography.emptyBody(),
                        color = colors.textTertiary,
                    )
                }
            }
        } else {
            // Keying each item by `it.id` keeps each tile's state with its album when the sort
            // order changes. Compose requires these keys to be unique within the grid.
            items(
                sortedAlbums,
                key = { it.id },
            ) { album ->
                GridTile(rememberGridTileSize(AlbumsScene.tileSize)) {
                    // Each callback captures its own `album`, so the caller receives the album
                    // from the tile that was used.
                    AlbumsScene.LibraryAlbumTile(
                        album = album,
                        modifier = Modifier.gridTile(rememberGridTileSize(AlbumsScene.tileSize)),
                        onPlay = { onAlbumPlay(album) },
                        onLike = { onAlbumLike(album) },
                        onMenu = { onAlbumMenu(album) },
                        labelContent = albumCover,
                    )
                }
            }
        }
    }
}
