/*
 * Shows downloaded artists as a lazy grid of circular tiles, each wrapped in a context-menu
 * capsule button. DownloadedArtistGrid turns each DownloadsSection into an ArtistTile inside
 * DownloadsCoverGrid. It adds a menu entry only for each callback that is non-null. A tile click
 * and the "Open Artist" entry share one lambda, and the remove entry hands its action to
 * runRemoveGuard whenever a guard is supplied.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.drawWithDefaultContent
import app.renlevo.desktop.onPress

/**
 * Passed with AlbumsScene.mediumSpacing to densityAdaptiveCells to size the grid's columns.
 */
private val tileHeight = 180.dp

/**
 * Every callback is optional: a null callback removes its menu entry, and a null onArtistClick
 * also makes the tiles non-clickable.
 */
@Composable
internal fun DownloadedArtistGrid(
    artists: List<DownloadsSection>,
    artwork: @Composable (artKey: String?, modifier: Modifier) -> Unit,
    onArtistClick: ((DownloadsSection) -> Unit)?,
    onPlay: ((List<DownloadedItem>) -> Unit)?,
    onShuffle: ((List<DownloadedItem>) -> Unit)?,
    onRemove: ((List<DownloadedItem>) -> Unit)?,
    runRemoveGuard: ((() -> Unit) -> Unit)? = null,
) {
    DownloadsCoverGrid {
        // Compose requires lazy item keys to be unique within the grid, so two sections sharing a
        // key would break the grid; the prefix keeps these keys distinct from other items in the
        // same grid.
        items(
            count = artists.size,
            key = { "artist-tile-${artists[it].key}" },
        ) { index ->
            val artist = artists[index]
            // Only checked for null here; the value itself is not passed on, and onArtistClick
            // receives the whole section instead.
            val opens = artist.opensTo
            // This one lambda drives both the tile click and the menu entry, so when it is null
            // neither the tile nor the menu can open the artist.
            val open = if (opens != null && onArtistClick != null) {
                { onArtistClick(artist) }
            } else {
                null
            }
            // Context-menu entries: Play / Shuffle / Open, a divider, then
            // "Remove Download" (routed through runRemoveGuard when provided).
            val menuItems = {
                buildList {
                    if (onPlay != null) {
                        // Play and Shuffle both receive the artist's full item list, in section
                        // order.
                        add(MenuEntry.Item("Play", onClick = { onPlay(artist.items) }))
                    }
                    if (onShuffle != null) {
                        add(MenuEntry.Item("Shuffle", onClick = { onShuffle(artist.items) }))
                    }
                    if (open != null) {
                        add(MenuEntry.Item("Open Artist", onClick = open))
                    }
                    // The divider is added only with the remove entry, so without onRemove there
                    // is no divider; with only onRemove the menu starts with one.
                    if (onRemove != null) {
                        add(MenuEntry.Divider)
                        // Wrapped in a value so the guard can decide to run it later or not at
                        // all; without a guard it runs at once.
                        val removeAction = { onRemove(artist.items) }
                        add(
                            MenuEntry.Item(
                                "Remove Download",
                                onClick = {
                                    if (runRemoveGuard != null) runRemoveGuard(removeAction) else removeAction()
                                },
                            ),
                        )
                    }
                }
            }
            RenleVoMenu.CapsuleButton(items = menuItems) {
                // trackCount counts every item, while artKey is the first non-null coverArtId,
                // e.g. covers [null, "a", "b"] give "a", and all-null covers give null.
                ArtistTile(
                    title = artist.title.orEmpty(),
                    trackCount = artist.items.size,
                    artKey = artist.items.firstNotNullOfOrNull { it.coverArtId },
                    artwork = artwork,
                    onClick = open,
                )
            }
        }
    }
}

/**
 * One circular artist tile: the cover art clipped to a circle, with a
 * centered title and track count below it.
 *
 * The whole tile is clickable when [onClick] is non-null.
 */
@Composable
private fun ArtistTile(
    title: String,
    trackCount: Int,
    artKey: String?,
    artwork: @Composable (artKey: String?, modifier: Modifier) -> Unit,
    onClick: (() -> Unit)?,
) {
    val colors = DesktopThemeColors.current()
    // The first style is used for the title line and the second for the track-count line.
    val (titleStyle, metaStyle) = captionTextStyles(gridCaptionFonts())
    // Null click keeps it a plain Column.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.onPress(onClick) else Modifier),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.tileSpacing),
    ) {
        // Square art filling the width, clipped to a circle.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .drawWithDefaultContent()
                .clip(CircleShape)
                .background(colors.elevated),
            contentAlignment = Alignment.TopStart,
        ) {
            GridTileArtwork(360) {
                artwork(artKey, Modifier.fillMaxSize())
            }
        }
        Text(
            text = title,
            color = colors.textPrimary,
            style = titleStyle,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Only a count of exactly 1 is singular, so 0 gives "0 tracks" and 2 gives "2 tracks".
        Text(
            text = if (trackCount == 1) "1 track" else "$trackCount tracks",
            color = colors.textSecondary,
            style = metaStyle,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Adaptive cover grid for the downloaded views; owns the content padding
 * and the row and column spacing.
 */
@Composable
internal fun DownloadsCoverGrid(content: LazyGridScope.() -> Unit) {
    // The caller's content fills the grid, while the column sizing, padding and row and column
    // spacing stay fixed here for every grid built with this function.
    LazyVerticalGrid(
        columns = densityAdaptiveCells(tileHeight, AlbumsScene.mediumSpacing),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = Dimens.Spacing.edgePadding,
            top = Dimens.Spacing.gridSpacing,
            end = Dimens.Spacing.edgePadding,
            bottom = Dimens.Spacing.bottomPadding,
        ),
        verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.rowSpacing),
        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.gridSpacing),
        content = content,
    )
}
