/*
 * Renders the album-tag screens and the pinned-tag settings rows as Compose UI over a shared
 * `AlbumTagSnapshot` and a list of albums. The value scene reads one tag's values from the
 * snapshot, then sorts and filters them through `SortMode`, and shows them as clickable tiles in
 * an adaptive grid. Clicking a tile hands the value to the caller, which can then show
 * `AlbumTagAlbumsScene` with the matching albums and its own cell renderer. A null snapshot marks
 * the data as still loading in both the value grid and the settings rows. `AlbumTagMessage` draws
 * the error and empty states of the album grid.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumTagSnapshot
import app.renlevo.android.model.ArtistIndexBuilder
import app.renlevo.android.model.SortMode
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.primaryButton

// ── Album-tag drilldown: value grid and filtered album grid ────────────────

/**
 * The album-tag value grid: every distinct value of one discovered tag,
 * each tile with an album-count subtitle. Clicking a value passes it to
 * [onTagValueSelected].
 */
@Composable
internal fun AlbumTagValuesScene(
    tagName: String,
    snapshot: AlbumTagSnapshot?,
    isLoading: Boolean,
    onTagValueSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
    sortMode: SortMode = SortMode.MOST_ALBUMS,
    onSortModeChange: ((SortMode) -> Unit)? = null,
    coverArtUrlFor: (String?) -> CoverArt? = { null },
) {
    val colors = DesktopThemeColors.current
    // A null snapshot and a tag missing from the snapshot both yield an empty list here, so the
    // branches below tell them apart through `snapshot == null` and `isLoading`.
    val tags = snapshot?.tagsFor(tagName).orEmpty()
    val title = ArtistIndexBuilder.displayName(tagName)
    // Keyed on the tag so a different tag starts with an empty filter.
    val filter = remember(tagName) { mutableStateOf("") }
    val filterValue = filter.value
    // The keys include `filterValue`, which is read outside the lambda, so each keystroke, sort
    // change or new tag list recomputes the sorted, filtered list. The sort runs before the
    // filter, so matching values keep the chosen order.
    val displayed = remember(tags, sortMode, filterValue) {
        SortMode.filterByQuery(sortMode.sort(tags), filter.value)
    }
    LazyVerticalGrid(
        columns = GridCells.Adaptive(tileWidth),
        modifier = modifier.fillMaxSize().background(colors.canvas),
        contentPadding = PaddingValues(
            Spacing.medium, Spacing.medium, Spacing.medium, Spacing.large,
        ),
        verticalArrangement = Arrangement.spacedBy(Spacing.medium),
        horizontalArrangement = Arrangement.spacedBy(Spacing.gutter),
    ) {
        // The title row spans every column so it sits above the tiles however many columns the
        // adaptive grid fits.
        item(key = "title", span = { GridItemSpan(maxLineSpan) }) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    text = title, color = colors.textPrimary,
                    style = AppTypography.title,
                )
                // The check is on the unfiltered `tags`, so the sort and filter controls stay
                // visible when the filter matches nothing. In that case the grid shows only this
                // title row, with no empty message.
                if (tags.isNotEmpty()) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(Spacing.tiny),
                    ) {
                        // The sort dropdown appears only when a callback is supplied; otherwise
                        // the grid keeps the `sortMode` it was given.
                        onSortModeChange?.let { change ->
                            OptionDropdown(
                                current = sortMode.sortLabel(),
                                options = SortMode.entries,
                                label = { it.sortLabel() },
                                onSelect = change,
                            )
                        }
                        FilterField(
                            value = filter.value,
                            onValueChange = { filter.value = it },
                            placeholder = "Filter…",
                            width = 220.dp,
                        )
                    }
                }
            }
        }
        // Placeholders are shown only while nothing is known yet. For example, with a snapshot
        // present, `isLoading` false and no values for the tag, this is false and the empty
        // message below appears instead.
        if (tags.isEmpty() && (isLoading || snapshot == null)) {
            items(count = 18) {
                GenreSkeletonTile()
            }
        } else if (tags.isEmpty()) {
            item(key = "empty", span = { GridItemSpan(maxLineSpan) }) {
                Text(
                    text = "Albums in the selected libraries carry no $title tag.",
                    color = colors.textSecondary,
                    style = AppTypography.bodySmall,
                )
            }
        } else {
            // Each item's key comes from its value, so tiles keep their identity when sorting or
            // filtering reorders the list.
            items(
                count = displayed.size,
                key = { index -> "v-" + displayed[index].value },
            ) { index ->
                val entry = displayed[index]
                // Each tile's cover comes from the caller's `coverArtUrlFor`, which by default
                // returns null for every value.
                GenreTileContent(
                    name = entry.value,
                    subtitle = formatAlbumCount(entry.albumCount),
                    onClick = { onTagValueSelected(entry.value) },
                    modifier = Modifier.testTag("album-tag-value-row"),
                    cover = coverArtUrlFor(entry.value),
                )
            }
        }
    }
}

/** The narrowest album card of the tag's album grid. */
private val AlbumGridMinCellWidth = 150.dp

/** Icon for album tags (empty album grid and settings rows). */
internal val tagIcon: ImageVector get() = Icons.Outlined.Sell

/**
 * The album grid for one album-tag value, with a title row and loading,
 * error and empty states in place of the grid when there are no albums.
 */
@Composable
internal fun AlbumTagAlbumsScene(
    title: String,
    albums: List<Album>,
    isLoading: Boolean,
    hasError: Boolean,
    onRetry: () -> Unit,
    onAlbumClick: (Album) -> Unit,
    onAlbumPlay: (Album) -> Unit,
    onAlbumContextMenu: (Album) -> Unit,
    coverArt: @Composable (String, Modifier) -> Unit,
    /** The Albums grid's cells ([albumGridItem]) with the album's full menu. */
    cells: androidx.compose.foundation.lazy.grid.LazyGridScope.(List<Album>) -> Unit,
) {
    val colors = DesktopThemeColors.current
    // Unlike the value grid, this grid is not given a canvas background and does not take a caller
    // modifier; it always fills the space it is given.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(AlbumGridMinCellWidth),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            Spacing.medium, Spacing.medium, Spacing.medium, Spacing.large,
        ),
        verticalArrangement = Arrangement.spacedBy(Spacing.small),
        horizontalArrangement = Arrangement.spacedBy(Spacing.small),
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            Text(
                text = title,
                modifier = Modifier.padding(bottom = Spacing.tiny),
                color = colors.textPrimary,
                style = AppTypography.title,
            )
        }
        // The state messages take the place of the cells only when there are no albums, so a list
        // that has already loaded stays visible even if `hasError` is set.
        if (albums.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                // The order sets the priority: loading beats error, and error beats the plain
                // empty message.
                if (isLoading) {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(top = Spacing.xLarge),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(color = colors.accentSolid)
                    }
                } else if (hasError) {
                    AlbumTagMessage(
                        icon = Icons.Filled.Warning,
                        heading = "Couldn't load albums",
                        detail = "Your server could not be reached.",
                        actionText = "Retry",
                        onAction = onRetry,
                    )
                } else {
                    AlbumTagMessage(
                        icon = tagIcon,
                        heading = "Nothing here yet",
                        detail = "The server returned no albums for this list.",
                    )
                }
            }
        } else {
            // Runs the caller's cell builder on this grid's `LazyGridScope`, so the album cells
            // follow the title item in the same grid and use its columns and spacing.
            cells(albums)
        }
    }
}

// ── Settings: the pinned-tags section ──────────────────────────────────────

/**
 * The pinned-tags rows for the settings section: one row per discovered tag
 * with an on/off switch.
 */
@Composable
internal fun PinnedTagsSettingsRows(
    snapshot: AlbumTagSnapshot?,
    pinned: List<String>,
    onSetPinned: (String) -> Unit,
) {
    val colors = DesktopThemeColors.current
    // The three cases run in order: snapshot not yet read, snapshot with no tag names, then one
    // row per tag name in the snapshot's sorted order.
    when {
        snapshot == null -> Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.tiny),
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                color = colors.accentSolid,
                strokeWidth = 2.dp,
            )
            Text(
                "Reading your server's album tags…",
                color = colors.textTertiary, style = AppTypography.body,
            )
        }
        // After the null branch, Kotlin smart-casts `snapshot` to non-null here and in the branch
        // below.
        snapshot.sortedNames().isEmpty() -> Text(
            text = "Your server's albums carry no custom tags. A Navidrome " +
                "admin adds them in navidrome.toml under Tags, with album = true.",
            modifier = Modifier.padding(vertical = 6.dp),
            color = colors.textTertiary,
            style = AppTypography.body,
        )
        else -> Column {
            snapshot.sortedNames().forEach { tagName ->
                val active = pinned.contains(tagName)
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .testTag("pinned-tag-settings-row")
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Spacing.tiny),
                ) {
                    Icon(
                        imageVector = tagIcon,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = colors.textSecondary,
                    )
                    Text(
                        text = ArtistIndexBuilder.displayName(tagName),
                        modifier = Modifier.weight(1f),
                        color = colors.textPrimary,
                        style = AppTypography.bodySmall,
                    )
                    // The new checked state is ignored and only the tag name is passed on, so
                    // `onSetPinned` must work out the toggle itself. The switch shows the new
                    // state only once the caller's `pinned` list changes.
                    Switch(
                        checked = active,
                        onCheckedChange = { onSetPinned(tagName) },
                        colors = SwitchDefaults.colors(checkedTrackColor = colors.accentSolid),
                    )
                }
            }
        }
    }
}

// ── Shared ─────────────────────────────────────────────────────────────────

@Composable
private fun AlbumTagMessage(
    icon: ImageVector,
    heading: String,
    detail: String,
    actionText: String? = null,
    onAction: () -> Unit = {},
) {
    val colors = DesktopThemeColors.current
    // Shared by the error and empty states of the album grid. It stacks the icon, heading and
    // detail in a centred column, and the detail is wrapped to at most 520 dp.
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = Spacing.xLarge),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Spacing.tiny),
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = colors.textTertiary,
        )
        Text(heading, color = colors.textPrimary, style = AppTypography.headline)
        Text(
            text = detail, color = colors.textSecondary,
            style = AppTypography.bodySmall, textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(max = 520.dp),
        )
        // The button appears only when `actionText` is given; the empty state passes none, so its
        // default no-op `onAction` is never used.
        actionText?.let { Box(Modifier.padding(top = Spacing.tiny)) { primaryButton(it, onAction) } }
    }
}

/**
 * Used as both the dropdown's current text and its option labels. Because this `when` is an
 * expression, it must cover every `SortMode` entry, so a new entry will not compile until it gets
 * a label here.
 */
internal fun SortMode.sortLabel(): String = when (this) {
    SortMode.MOST_ALBUMS -> "Most Albums"
    SortMode.ALPHABETICAL -> "Alphabetical"
}
