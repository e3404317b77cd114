package app.renlevo.desktop.scenes

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Genre
import app.renlevo.android.model.GenreNode
import app.renlevo.android.model.GenreSortOrder
import app.renlevo.android.model.HueHasher
import app.renlevo.android.model.GenreGrouper
import app.renlevo.desktop.Allowance
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.ArtworkCache
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.primaryButton
import app.renlevo.desktop.tileClickable

/** Tile width: the adaptive grid's minimum cell size and a tile's maximum width. */
val tileWidth = 170.dp

/**
 * The full Genres grid scene: a header with the title, an optional sort
 * selector and a filter field, followed by loading, error or empty states,
 * or the genre tiles (flat, or grouped when [nestedView] is on).
 *
 * Cover art is supplied per genre via [coverFor].
 */
@Composable
fun GenresScene(
    gridState: LazyGridState = rememberLazyGridState(),
    genres: List<Genre>,
    isLoading: Boolean,
    errorMessage: String?,
    onGenreClick: (Genre) -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    coverFor: (String) -> CoverArt? = { null },
    sortOrder: GenreSortOrder = GenreSortOrder.DEFAULT_ORDER,
    onSortOrderChange: ((GenreSortOrder) -> Unit)? = null,
    /**
     * When true, the filtered genres are shown as grouped nodes built with
     * [groupingMode] and [groupingDelimiter], one full-line tile each.
     */
    nestedView: Boolean = false,
    groupingDelimiter: String = " - ",
    groupingMode: String = "literal",
) {
    val colors = DesktopThemeColors.colors
    // The filter lives only in this composition and is reset when the scene leaves it.
    var filter by remember { mutableStateOf("") }
    // Genres matching the filter text, in the chosen sort order.
    val filtered = remember(genres, filter, sortOrder) { GenreUtils.filterGenres(genres, filter, sortOrder) }
    // Nodes for the nested view, built from the filtered genres.
    val nested = remember(filtered, sortOrder, nestedView, groupingMode, groupingDelimiter) {
        // nestedView is a remember key because build takes it as an argument. The nodes are
        // re-sorted whenever the sort order changes.
        GenreGrouper.sortGroups(
            GenreGrouper.groupGenres(filtered, nestedView, groupingMode, groupingDelimiter),
            sortOrder,
        )
    }

    // Adaptive cells fit as many columns of at least tileWidth as the width allows. The bottom
    // padding is larger than the other sides.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(tileWidth),
        state = gridState,
        contentPadding = PaddingValues(
            start = Dimens.medium, top = Dimens.medium,
            end = Dimens.medium, bottom = Dimens.xLarge,
        ),
        horizontalArrangement = Arrangement.spacedBy(Dimens.small),
        verticalArrangement = Arrangement.spacedBy(Dimens.medium),
        modifier = modifier.fillMaxSize().background(colors.canvas),
    ) {
        // ── Header: title · sort selector · filter ──
        item(span = { GridItemSpan(maxLineSpan) }) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    "Genres",
                    style = AppTypography.titleLarge,
                    color = colors.textPrimary,
                )
                // The sort selector and filter appear only once there are genres. The filter text
                // is kept even while they are hidden.
                if (genres.isNotEmpty()) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(Dimens.xSmall),
                    ) {
                        // Sort selector, shown only when a change callback is supplied.
                        if (onSortOrderChange != null) {
                            OptionDropdown(
                                sortOrder.label,
                                GenreSortOrder.entries,
                                { it.label },
                                onSortOrderChange,
                            )
                        }
                        FilterField(
                            value = filter,
                            onValueChange = { filter = it },
                            placeholder = "Filter genres…",
                        )
                    }
                }
            }
        }

        // ── States / tiles ──
        when {
            // Order matters: the loading and error states show only while genres is empty, so a
            // reload or a failure with genres already present keeps the existing tiles. Loading
            // wins over an error, and "no genres" is checked before "no match" so the filter
            // message appears only when there are genres to filter.
            isLoading && genres.isEmpty() -> {
                // 18 placeholder tiles stand in for the grid while the first load runs.
                items(18) { GenresSceneComposables.gridItemContent(this, it) }
            }
            errorMessage != null && genres.isEmpty() -> {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    StateMessage(
                        Icons.Filled.Category, "Couldn't load genres", errorMessage,
                        actionLabel = "Retry", onAction = onRetry,
                    )
                }
            }
            genres.isEmpty() -> {
                item(span = { GridItemSpan(maxLineSpan) }, content = GenresSceneComposables.noGenresContent)
            }
            filtered.isEmpty() -> {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    StateMessage(
                        Icons.Filled.Category, "No genres match \"$filter\"",
                        "Try a shorter filter.", null,
                    ) {}
                }
            }
            // Nested keys come from node.path, so paths must be unique among the nodes; the lazy
            // grid rejects duplicate keys.
            nestedView -> {
                // ── Nested view: full-line tiles. ──
                items(nested.size, key = { i -> "tree-${nested[i].path}" },
                    span = { GridItemSpan(maxLineSpan) }) { i ->
                    val node = nested[i]
                    // Nested nodes start at depth 0. A clicked node without a genre (a pure group)
                    // is ignored.
                    GenreTreeRow(node, 0) { clicked: GenreNode ->
                        val genre = clicked.genre
                        if (genre != null) onGenreClick(genre)
                    }
                }
            }
            else -> {
                // Default flat view: per-genre tiles, optional cover art.
                items(filtered.size, key = { i -> "$i-${filtered[i].name}" }) { i ->
                    val genre = filtered[i]
                    // The flat-view keys prefix the index, so two genres with the same name still
                    // get distinct keys.
                    GenreTile(genre, onClick = { onGenreClick(genre) }, cover = coverFor(genre.name))
                }
            }
        }
    }
}

/** One genre tile: gradient cell + name + song count. */
@Composable
private fun GenreTile(
    genre: Genre,
    onClick: () -> Unit,
    cover: CoverArt? = null,
) {
    GenreTileContent(
        name = genre.name,
        subtitle = GenreUtils.songCountLabel(genre.songCount),
        onClick = onClick,
        cover = cover,
    )
}

/**
 * Shared tile: a square gradient cell (with optional cover art) showing the
 * name bottom-left, followed by the name and a muted [subtitle] below it.
 * Hovering outlines the cell.
 *
 * @param subtitle Detail line under the title, or null to omit it.
 */
@Composable
fun GenreTileContent(
    name: String,
    subtitle: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    cover: CoverArt? = null,
) {
    val colors = DesktopThemeColors.colors
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // Gradient derived from the name, rebuilt only when the name changes.
    val fill = remember(name) {
        // Both gradient stops derive from the name through HueHasher. The first stop (s 0.7, v
        // 0.62) is brighter than the second (s 0.6, v 0.45).
        Brush.linearGradient(
            listOf(
                Color.hsv(HueHasher.fnvHue(name), 0.7f, 0.62f),
                Color.hsv(HueHasher.offsetHue(name), 0.6f, 0.45f),
            ),
        )
    }
    // widthIn comes before fillMaxWidth, so a tile fills its cell but never exceeds tileWidth. A
    // cell wider than 170dp leaves the tile at 170dp.
    Column(
        modifier = modifier.widthIn(max = tileWidth).fillMaxWidth()
            .hoverable(interactionSource)
            .tileClickable(onClick),
    ) {
        // The border uses the same rounded shape as the clip, so the hover outline follows the
        // corners. When not hovered, the border is transparent rather than removed.
        Box(
            modifier = Modifier
                .fillMaxWidth().aspectRatio(1f)
                .clip(RoundedCornerShape(AppShapes.medium))
                .background(fill)
                .border(
                    1.dp,
                    if (hovered) colors.textPrimary.copy(alpha = 0.25f)
                    else Color.Transparent,
                    RoundedCornerShape(AppShapes.medium),
                ),
            contentAlignment = Alignment.BottomStart,
        ) {
            // The cover is drawn before the name, so the name stays on top of the artwork and its
            // scrim.
            if (cover != null) GenreTileCover(cover)
            Text(
                text = name,
                style = AppTypography.titleMedium,
                color = Color.White,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(Dimens.small),
            )
        }
        // Name repeated beneath the cell, plus the muted detail line.
        Column(modifier = Modifier.padding(start = 2.dp, top = 6.dp)) {
            Text(
                text = name,
                style = AppTypography.titleSmall,
                color = colors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    style = AppTypography.bodySmall,
                    color = colors.textSecondary,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Genre artwork filling the tile cell, with a bottom scrim. Renders nothing
 * until [ArtworkCache] holds the bitmap; while it is missing, a fetch through
 * [CoverArt.urlFor] is started when the [Allowance] permits it.
 */
@Composable
private fun BoxScope.GenreTileCover(cover: CoverArt) {
    val key = cover.coverArtId
    // The size 300 here must match the one passed to ensureCover, so the lookup finds what the
    // fetch stores.
    val bmp = ArtworkCache.getCachedBitmap(key, 300)
    // A new Allowance is made for each artwork id, so a tile reused for another genre does not
    // inherit the previous id's consumed tries.
    val allowance = remember(key) { Allowance() }
    // Keyed on the key and on whether the bitmap is missing: the effect restarts when the artwork
    // id changes or the bitmap appears or disappears. It fetches only while the bitmap is missing
    // and the allowance grants a try.
    LaunchedEffect(key, bmp == null) {
        if (bmp == null && allowance.tryConsume()) ArtworkCache.ensureCover(key, 300, cover.urlFor)
    }
    // The scrim is clear over the top half and darkens to 60% black at the bottom edge, where the
    // name sits.
    if (bmp != null) {
        Image(
            bitmap = bmp,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.matchParentSize(),
        )
        // Bottom dimming scrim — legibility for the genre name overlaid on art.
        Box(
            modifier = Modifier.matchParentSize().background(
                Brush.verticalGradient(
                    0.5f to Color.Transparent,
                    1.0f to Color.Black.copy(alpha = 0.6f),
                ),
            ),
        )
    }
}

/**
 * A loading skeleton tile — an artwork cell placeholder over a one-line title
 * stub.
 */
@Composable
fun GenreSkeletonTile() {
    val colors = DesktopThemeColors.colors
    Column(
        modifier = Modifier.widthIn(max = tileWidth),
        verticalArrangement = Arrangement.spacedBy(Dimens.xxSmall),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth().aspectRatio(1f)
                .clip(RoundedCornerShape(AppShapes.medium))
                .background(colors.elevated),
        )
        // The title stub spans 60% of the tile width.
        Box(
            modifier = Modifier.fillMaxWidth(0.6f).height(10.dp)
                .clip(RoundedCornerShape(AppShapes.small))
                .background(colors.elevated),
        )
    }
}

/**
 * A centered empty / error message with an icon, title, optional subtitle
 * and an optional action button.
 */
@Composable
private fun StateMessage(
    icon: ImageVector,
    title: String,
    detail: String?,
    actionLabel: String?,
    onAction: () -> Unit,
) {
    val colors = DesktopThemeColors.colors
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = Dimens.large),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Dimens.xSmall),
    ) {
        Icon(icon, null, modifier = Modifier.size(28.dp), tint = colors.textTertiary)
        Text(title, style = AppTypography.titleMedium, color = colors.textPrimary)
        if (detail != null) {
            Text(
                detail,
                style = AppTypography.bodyMedium,
                color = colors.textSecondary,
            )
        }
        // onAction is used only when an action label is given.
        if (actionLabel != null) {
            Box(modifier = Modifier.padding(top = Dimens.xSmall)) {
                primaryButton(actionLabel, onAction)
            }
        }
    }
}

object GenresSceneComposables {
    /**
     * The index is discarded, so every grid cell shows the same skeleton tile.
     */
    val gridItemContent: @Composable LazyGridItemScope.(Int) -> Unit = { _ ->
        GenreSkeletonTile()
    }

    /**
     * Offers no retry: actionLabel is null and onAction does nothing.
     */
    val noGenresContent: @Composable LazyGridItemScope.() -> Unit = {
        StateMessage(
            icon = Icons.Filled.Category,
            title = "No genres",
            detail = "Your server hasn't returned any genre metadata.",
            actionLabel = null,
            onAction = {},
        )
    }
}
