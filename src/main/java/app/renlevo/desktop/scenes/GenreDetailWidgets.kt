/*
 * Builds the Compose pieces of a genre's detail screen: a header bar with back link, tab switch,
 * sort menu, filter field and shuffle, centred state messages, an artist empty-state caption, and
 * a songs header with chips and Play and Shuffle buttons. GenreDetailSection runs inside a lazy
 * grid item. It reads the filter text from a shared MutableState<String> and writes edits back to
 * it, works out loaded and sort flags, and passes genreHeader a callback that animates the grid to
 * a given item index. The private helpers build full-line grid spans and item keys, and pass track
 * taps, menus, artist opens and selection toggles on to callbacks from the caller.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Album
import app.renlevo.android.model.Genre
import app.renlevo.android.model.SelectionMode
import app.renlevo.android.model.ScopedAlbumSort
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.onPress
import app.renlevo.desktop.primaryButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Draws the genre title bar, with an optional back row above it. Each control is optional through
 * its own flag or nullable callback, so one layout serves several callers: a null onBack hides the
 * back row, a null onTabSelected hides the tab switch, and the sort menu needs both sortMode and
 * onSortChange.
 */
@Composable
internal fun genreHeader(
    genre: Genre,
    onBack: (() -> Unit)?,
    selectedTab: Boolean,
    onTabSelected: ((Boolean) -> Unit)?,
    query: String,
    onQueryChange: (String) -> Unit,
    showShuffle: Boolean,
    onShuffle: () -> Unit,
    onPlay: () -> Unit,
    sortMode: ScopedAlbumSort? = null,
    onSortChange: ((ScopedAlbumSort) -> Unit)? = null,
    sortEnabled: Boolean = true
) {
    val colors = DesktopThemeColors.getColors()

    Column(
        modifier = Modifier.padding(bottom = Dimens.Spacing.large),
        verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.medium)
    ) {
        // With no back handler the column starts directly at the title row, and the spacedBy gap
        // is not reserved.
        if (onBack != null) {
            // onPress comes before padding, so the vertical padding around the arrow and label
            // also takes presses.
            Row(
                modifier = Modifier.onPress(onBack).padding(vertical = Dimens.Spacing.medium),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.medium)
            ) {
                Icon(
                    imageVector = Icons.Filled.ArrowBack,
                    contentDescription = "Back",
                    modifier = Modifier.size(16.dp),
                    tint = colors.textSecondary
                )
                Text(
                    text = "Back",
                    style = AppTypography.Typography.label,
                    color = colors.textSecondary
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.large)
        ) {
            // The title is limited to one line and ends with an ellipsis rather than wrapping.
            Text(
                text = genre.name,
                style = AppTypography.Typography.title,
                color = colors.textPrimary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            // This weighted, empty Box takes the row's leftover width. It keeps the title at the
            // start and pushes every control after it to the end of the row.
            Box(modifier = Modifier.weight(1f).padding(start = Dimens.Spacing.tiny))

            // Two-option segmented control for the genre tabs.
            if (onTabSelected != null) {
                // The options are false then true, which tabLabel shows as "Albums" then
                // "Artists". selectedTab picks the highlighted one, and a tap reports the chosen
                // Boolean through onTabSelected.
                SegmentedControl(
                    options = listOf(false, true),
                    selected = selectedTab,
                    label = ::tabLabel,
                    onSelect = onTabSelected,
                )
            }

            // Songs button
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(AppShapes.Shapes.medium))
                    .onPress(onPlay)
                    .padding(horizontal = Dimens.Spacing.small, vertical = 4.dp)
            ) {
                // Despite its "Songs" label, this button calls onPlay. The icon has a null content
                // description, so the text alone names it.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.medium)
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.QueueMusic,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = colors.textSecondary
                    )
                    Text(
                        text = "Songs",
                        style = AppTypography.Typography.body,
                        color = colors.textSecondary
                    )
                }
            }

            // Sort menu, shown only when both a sort mode and a handler are given.
            if (sortMode != null && onSortChange != null) {
                AlbumsScene.scopedAlbumSortMenu(
                    sortMode,
                    sortEnabled,
                    onSortChange,
                )
            }

            // The filter field always shows and has a fixed width of 200 dp. Each edit goes to
            // onQueryChange, and the field shows the query passed back in.
            FilterField(query, onQueryChange, "Filter…", width = 200.dp)

            // Shuffle appears only when showShuffle is true. The last argument, true, is handed to
            // libraryActionButton as is.
            if (showShuffle) {
                libraryActionButton(
                    Icons.Filled.Shuffle,
                    "Shuffle",
                    onShuffle,
                    true,
                )
            }
        }
    }
}

// Section label: artists or albums.
private fun tabLabel(showArtists: Boolean): String = if (showArtists) "Artists" else "Albums"

/** An icon, a title and an optional body and action, centred in a full-width column. */
@Composable
private fun StateMessage(
    icon: ImageVector,
    title: String,
    detail: String?,
    actionLabel: String?,
    onAction: () -> Unit,
) {
    // The title and detail are stacked with a micro gap, and the icon uses the tertiary colour at
    // 28 dp.
    val colors = DesktopThemeColors.current
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = Dimens.stateVertical),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Dimens.micro),
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(28.dp), tint = colors.textTertiary)
        Text(title, color = colors.textPrimary, style = AppTypography.rowTitle())
        // A null detail leaves out the second line completely, so no empty caption takes up space.
        if (detail != null) {
            Text(detail, color = colors.textSecondary, style = AppTypography.caption())
        }
        // onAction can only fire through this button. With a null actionLabel the callback is
        // never wired, whatever it holds.
        if (actionLabel != null) {
            Box(modifier = Modifier.padding(top = Dimens.micro)) {
                primaryButton(actionLabel, onAction)
            }
        }
    }
}

/**
 * These read and write the shared filter query, so every caller that holds the same MutableState
 * sees the same text and recomposes when it changes.
 */
private fun getQuery(queryState: MutableState<String>): String = queryState.value
private fun setQuery(queryState: MutableState<String>, value: String) {
    queryState.value = value
}

/**
 * maxLineSpan is the current column count, so the item fills a whole row however many columns the
 * grid has at this width.
 */
private fun fullLineSpan(scope: LazyGridItemSpanScope) = GridItemSpan(scope.maxLineSpan)

private fun onQueryChanged(queryState: MutableState<String>, query: String) { setQuery(queryState, query) }

/**
 * Starts the scroll in its own coroutine and returns at once. animateScrollToItem moves the grid
 * smoothly, and the scroll runs only while the given scope is active.
 */
private fun scrollToIndex(scope: CoroutineScope, gridState: LazyGridState, targetIndex: Int) {
    scope.launch { gridState.animateScrollToItem(targetIndex) }
}

/** Header item of the genre grid: the genre header wired to the filter query and the contributor jump. */
@Composable
internal fun LazyGridItemScope.GenreDetailSection(
    artists: List<Track>,
    albums: List<Album>,
    sort: ScopedAlbumSort?,
    error: Boolean,
    genre: Genre,
    onBackOccurred: (() -> Unit)?,
    loading: Boolean,
    onArtistOccurred: (Boolean) -> Unit,
    onAlbumOccurred: () -> Unit,
    scope: CoroutineScope,
    gridState: LazyGridState,
    onContributorOccurred: Int,
    onSortOccurred: (ScopedAlbumSort) -> Unit,
    queryState: MutableState<String>,
) {
    // Reading the MutableState's value here subscribes this item to the query, so it recomposes on
    // every edit.
    val query = getQuery(queryState)
    // True once either list has any entries. For example, zero artists and three albums gives
    // true, which lets the header show Shuffle.
    val loaded = artists.isNotEmpty() || albums.isNotEmpty()
    // The sort is only offered once albums have finished loading.
    val parkedSort = if (loading || albums.isEmpty()) null else sort

    // Remembered with no keys, so this lambda keeps writing to the queryState seen on first
    // composition.
    val onQuery: (String) -> Unit = remember { { query -> onQueryChanged(queryState, query) } }
    // Keyed on scope, gridState and the target index, so a new index builds a new lambda.
    // Otherwise the old lambda would still scroll to the earlier item.
    val onContributorJump: () -> Unit = remember(scope, gridState, onContributorOccurred) { { scrollToIndex(scope, gridState, onContributorOccurred) } }

    // The arguments are positional and must follow genreHeader's parameter order. loading fills
    // selectedTab, onArtistOccurred handles the tab, loaded controls Shuffle, onAlbumOccurred is
    // the shuffle action, and the contributor jump backs the Songs button. parkedSort and
    // onSortOccurred drive the sort menu, which is enabled only without an error.
    genreHeader(
        genre,
        onBackOccurred,
        loading,
        onArtistOccurred,
        query,
        onQuery,
        loaded,
        onAlbumOccurred,
        onContributorJump,
        parkedSort,
        onSortOccurred,
        !error,
    )
}

private fun headerSpan(scope: LazyGridItemSpanScope) = GridItemSpan(scope.maxLineSpan)

/**
 * Picks one caption for an empty artist list from three flags. Because the when checks loading
 * first, loading wins over error: loading, error and byTagValue all true gives "Collecting the
 * artists of this tag value."
 */
@Composable
internal fun EmptyStateMessage(
    loading: Boolean,
    byTagValue: Boolean,
    error: Boolean,
    colors: DesktopColors,
    scope: LazyGridItemScope,
) {
    val message = when {
        loading && byTagValue -> "Collecting the artists of this tag value."
        loading -> "Collecting the artists in this genre."
        // An error is reported only once loading has finished. Whether it names a tag value or a
        // genre depends on byTagValue.
        error && byTagValue -> "Your server could not be reached."
        byTagValue -> "No album with this tag value carries an artist credit."
        error -> "Couldn't reach your server to collect the artists in this genre."
        else -> "Nothing in this genre carries an artist credit."
    }

    Text(
        text = message,
        modifier = Modifier.padding(bottom = Dimens.small),
        color = colors.textSecondary,
        style = AppTypography.caption(),
    )
}

private fun footerSpan(scope: LazyGridItemSpanScope) = GridItemSpan(scope.maxLineSpan)

@Composable
private fun ActionButton(
    icon: ImageVector,
    label: String,
    primary: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // fg is the colour for enabled content: onAccent on the accent fill for a primary button,
    // textPrimary otherwise.
    val colors = DesktopThemeColors.colors
    val fg = if (primary) colors.onAccent else colors.textPrimary
    // Clip comes before background so the fill keeps the rounded corners, and padding comes after
    // onPress so presses on the padding count. The accent fill needs both enabled and primary, so a
    // disabled primary button looks inactive and gets no press handler.
    Row(
        modifier = Modifier.clip(RoundedCornerShape(AppShapes.buttonRadius))
            .background(if (enabled && primary) colors.accentSolid else colors.focused)
            .then(if (enabled) Modifier.onPress(onClick) else Modifier)
            .padding(horizontal = Dimens.Spacing.buttonHorizontal, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.iconGap)
    ) {
        // When disabled, the icon and label both switch to textTertiary, so together with the
        // missing press handler the button reads as inactive.
        Icon(icon, null, Modifier.size(16.dp), tint = if (enabled) fg else colors.textTertiary)
        Text(
            label,
            style = AppTypography.actionLabel,
            color = if (enabled) fg else colors.textTertiary
        )
    }
}

@Composable
private fun Chip(text: String) {
    val colors = DesktopThemeColors.colors
    // Clipping before the background keeps the rounded chip shape. The background fills the
    // padding around the label text.
    Box(
        modifier = Modifier.clip(RoundedCornerShape(AppShapes.chipRadius))
            .background(colors.focused)
            .padding(horizontal = Dimens.Spacing.chipHorizontal, vertical = 3.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text,
            style = AppTypography.chipLabel,
            color = colors.textSecondary
        )
    }
}

// Genre detail screen: header, error and empty-state composables, grid span helpers and track callbacks.
object GenreDetailWidgets {
    /**
     * Private sizing values of this object: a 180 dp grid cell and the shared grid spacing from
     * Dimens.
     */
    private val GridCellSize: Dp = 180.dp
    private val spacing: Dp = Dimens.gridSpacing


    @Composable
    internal fun GenreHeader(
        colors: DesktopColors,
        genre: Genre,
        songs: List<Track>,
        onPlayAll: () -> Unit,
        onShuffleAll: () -> Unit,
    ) {
        // Stacks the "Songs" heading, a row of count chips and a row of actions, with the same
        // itemGap between and inside the rows.
        Column(
            modifier = Modifier.padding(
                top = Dimens.Spacing.sectionTop(),
                bottom = Dimens.Spacing.itemGap(),
            ),
            verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.itemGap()),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Songs",
                color = colors.heading(),
                style = AppTypography.sectionTitle(),
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.itemGap()),
                verticalAlignment = Alignment.Top,
            ) {
                // A null label leaves out that chip, so the row may hold zero, one or two chips.
                GenreUtils.songCountLabel(genre.songCount)?.let { Chip(it) }
                GenreUtils.albumCountLabel(genre.albumCount)?.let { Chip(it) }
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.itemGap()),
                verticalAlignment = Alignment.Top,
            ) {
                // Play / Shuffle apply to the loaded songs — disabled until any arrive.
                val hasSongs = songs.isNotEmpty()
                // Play is the primary, accent-filled button. Both buttons depend on songs, not on
                // the genre's counts, so they stay disabled until the song list itself has
                // entries.
                ActionButton(
                    icon = Icons.Filled.PlayArrow,
                    label = "Play",
                    primary = true,
                    enabled = hasSongs,
                    onClick = onPlayAll,
                )
                ActionButton(
                    icon = Icons.Filled.Shuffle,
                    label = "Shuffle",
                    primary = false,
                    enabled = hasSongs,
                    onClick = onShuffleAll,
                )
            }
        }
    }

    // Every grid entry here spans the full line.
    private fun headerSpan(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(scope.maxLineSpan)

    /**
     * Like headerSpan, this fills the whole row, so the error message sits centred across every
     * column.
     */
    private fun errorSpan(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(scope.maxLineSpan)

    /** Inline error with the failure detail and a retry action. */
    @Composable
    internal fun LoadSongsError(
        genre: Genre,
        detail: String,
        onRetry: () -> Unit,
    ) {
        // The retry button is always shown here, and each press calls onRetry. Nothing in this
        // composable tracks whether a retry is already under way.
        StateMessage(
            icon = Icons.Filled.Category,
            title = "Couldn't load songs for ${genre.name}",
            detail = detail,
            actionLabel = "Retry",
            onAction = onRetry,
        )
    }

    /**
     * A full-row span for the empty state, so the centred message is not squeezed into one grid
     * cell.
     */
    private fun emptySpan(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(scope.maxLineSpan)

    /**
     * Shown when the genre has no songs. The detail line is left out when [countless] is set.
     */
    @Composable
    internal fun EmptyGenreState(
        genre: Genre,
        countless: Boolean,
    ) {
        // No action label is given, so no button is shown. remember keeps a single no-op lambda
        // across recompositions rather than building a new one each time.
        StateMessage(
            icon = Icons.Filled.MusicNote,
            title = "No songs in ${genre.name}",
            detail = if (countless) null
            else "Your server lists this genre but returned no songs for it.",
            actionLabel = null,
            onAction = remember { {} },
        )
    }

    /**
     * Combines position and id, for example index 3 with id "t9" gives "3-t9". Tracks with the
     * same id therefore still get distinct keys. An index outside songs throws.
     */
    private fun fallbackKey(index: Int, songs: List<Track>): Any {
        return "$index-${songs[index].id}"
    }

    /**
     * index is not read. Every track row spans the full width, like the header and state items.
     */
    private fun trackSpan(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = GridItemSpan(scope.maxLineSpan)

    /**
     * Passes the whole list and the tapped position, so the receiver can start playback at that
     * index within the loaded songs.
     */
    private fun playAt(onPlay: (List<Track>, Int) -> Unit, songs: List<Track>, index: Int) {
        onPlay(songs, index)
    }

    private fun selectTrack(onSelect: (Track) -> Unit, track: Track) {
        onSelect(track)
    }

    private fun openTrackMenu(onMenu: (Track) -> Unit, track: Track) {
        onMenu(track)
    }

    /**
     * A track without an artistId does nothing here: onArtist is not called.
     */
    private fun openArtist(onArtist: (String) -> Unit, track: Track) {
        val artistId = track.artistId
        if (artistId != null) {
            onArtist(artistId)
        }
    }

    private fun applySelection(actions: SongListSelectionState<String>, track: Track, songs: List<Track>, mode: SelectionMode) {
        // toggleTrackSelection takes the mode first, the reverse of this helper's parameter order.
        toggleTrackSelection(actions, mode, track, songs)
    }
}
