/*
 * Draws the desktop "recently released" screen, switching between an album view supplied by the
 * caller and a singles list built here. One header, made of the release-type switch and the
 * unplayed-only toggle, is built once and handed to both branches. In singles mode, a
 * LaunchedEffect asks for a non-forced load whenever the filter, count mode or refresh key
 * changes. SinglesList then shows exactly one state, checked in this order: count-mode
 * placeholder, error panel, spinner, unreadable notice, empty note, or track rows. The Retry
 * buttons request a forced load, and the scroll state is hoisted so callers can keep it.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.renlevo.android.model.Track
import app.renlevo.android.model.RecentSinglesResult
import app.renlevo.android.model.RecentSinglesStatus
import app.renlevo.android.model.CountMode
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.AppTypography

/**
 * Recently released tab. Albums are rendered by [albumsContent]; singles are loaded through
 * [loadSingles] and listed by [SinglesList]. Both receive the same header (release type switch
 * and unplayed-only toggle).
 */
@Composable
fun RecentlyReleasedScene(
    releaseType: ReleaseType,
    onReleaseTypeSelected: (ReleaseType) -> Unit,
    albumsContent: @Composable (header: @Composable () -> Unit) -> Unit,
    unplayedOnly: Boolean,
    onToggleUnplayed: () -> Unit,
    countMode: CountMode,
    result: RecentSinglesResult?,
    isLoading: Boolean,
    errorMessage: String?,
    loadSingles: (force: Boolean) -> Unit,
    refreshKey: Any? = null,
    onPlayList: (List<Track>, Int) -> Unit,
    onPlayAll: () -> Unit,
    playShuffled: () -> Unit,
    listState: LazyListState = rememberLazyListState(),
    currentTrackId: String? = null,
    isPlaying: Boolean = false,
    menuItems: ((Track, () -> Unit) -> List<MenuEntry>)? = null,
    artwork: @Composable (String, Modifier) -> Unit = { _, _ -> },
) {
    val c = DesktopThemeColors.colors
    // Built as a lambda rather than drawn here, so each branch decides where to place it. In
    // singles mode it ends up inside the title row's trailing slot.
    val header: @Composable () -> Unit = {
        SegmentedControl(ReleaseType.entries, releaseType, { it.title }, onReleaseTypeSelected)
        UnplayedToggle(unplayedOnly, onToggleUnplayed)
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(c.canvas),
    ) {
        // Switching to ALBUMS removes the LaunchedEffect from composition. Coming back to SINGLES
        // therefore runs it again and requests a fresh non-forced load.
        when (releaseType) {
            ReleaseType.ALBUMS -> albumsContent(header)
            ReleaseType.SINGLES -> {
                // Reload (without forcing) whenever the filter, count mode or refresh key changes.
                LaunchedEffect(unplayedOnly, countMode, refreshKey) {
                    loadSingles(false)
                }
                // The arguments are positional and must follow SinglesList's parameter order
                // exactly. The retry lambda is the only path that calls loadSingles with true.
                SinglesList(
                    listState,
                    header,
                    countMode,
                    result,
                    isLoading,
                    errorMessage,
                    { loadSingles(true) },
                    onPlayList,
                    onPlayAll,
                    playShuffled,
                    currentTrackId,
                    isPlaying,
                    menuItems,
                    artwork,
                )
            }
        }
    }
}

@Composable
private fun UnplayedToggle(unplayedOnly: Boolean, onToggle: () -> Unit) {
    // The icon style and the label both follow the state, and selected mirrors it, so the button
    // reads as a toggle rather than an action.
    libraryActionButton(
        if (unplayedOnly) Icons.Filled.VisibilityOff else Icons.Outlined.VisibilityOff,
        if (unplayedOnly) "Showing unplayed only" else "Show unplayed only",
        onToggle,
        iconOnly = true,
        selected = unplayedOnly,
    )
}

@Composable
private fun SinglesList(
    listState: LazyListState,
    header: @Composable () -> Unit,
    countMode: CountMode,
    result: RecentSinglesResult?,
    isLoading: Boolean,
    errorMessage: String?,
    onRetry: () -> Unit,
    onPlayList: (List<Track>, Int) -> Unit,
    onPlayAll: () -> Unit,
    playShuffled: () -> Unit,
    currentTrackId: String?,
    isPlaying: Boolean,
    menuItems: ((Track, () -> Unit) -> List<MenuEntry>)?,
    artwork: @Composable (String, Modifier) -> Unit,
) {
    // A null result becomes an empty list. This keeps Play and Shuffle hidden while nothing is
    // loaded.
    val tracks = result?.tracks.orEmpty()
    // Created here and passed to the row content, so row selection belongs to this list.
    val selection = rememberSongListSelection<String>()
    // Both conditions must hold. For example, a result holding 3 tracks under a count mode without
    // release counts still hides Play and Shuffle, and the placeholder below is shown instead.
    val hasTracks = countMode.isReleaseCounts && tracks.isNotEmpty()

    LazyColumn(
        Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(
            start = Dimens.screenPadding,
            end = Dimens.screenPadding,
            top = Dimens.screenPadding,
            bottom = Dimens.listBottomPadding,
        ),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Header + Play/Shuffle scroll as one.
        item {
            // The title row is the first lazy item, so the header controls scroll away with the
            // list rather than staying pinned.
            SectionTitleWithFlags(
                "Recently Released",
                trailing = {
                    header()
                    if (hasTracks) {
                        libraryActionButton(Icons.Filled.PlayArrow, "Play", onPlayAll)
                        libraryActionButton(Icons.Filled.Shuffle, "Shuffle", playShuffled, iconFirst = true)
                    }
                },
            )
        }
        when {
            // The branches are tried top to bottom, so their order matters. Count mode wins over
            // everything, and a non-null result skips both the error and loading branches.
            !countMode.isReleaseCounts ->
                item { PlaceholderCard("Recent singles needs Full Library to build dated releases.") }
            // The full error panel appears only when nothing has been loaded. If an earlier result
            // exists, the error message is ignored and the previous tracks stay visible.
            errorMessage != null && result == null -> item {
                SinglesUnavailable(errorMessage, onRetry)
            }
            // Nothing loaded yet.
            result == null -> item {
                if (isLoading || errorMessage == null) {
                    LoadingPlaceholder()
                }
            }
            // The result is non-null from here on, so its status and fields can be read directly.
            result.status == RecentSinglesStatus.NOTHING_COULD_BE_READ -> item {
                SinglesUnavailable("None of these releases could be loaded.", onRetry)
            }
            tracks.isEmpty() ->
                item { PlaceholderCard("No recent singles.") }
            else -> {
                // The footer goes above the rows and is added only when at least one of its two
                // notes applies.
                if (result.reachedScanLimit || result.failedReleases > 0) {
                    item { ScanFooter(result) }
                }
                // Rebuilt on each recomposition of this branch. The rows are drawn by index, so
                // they depend on tracks keeping the same order as the list passed to itemsIndexed.
                val rows = SinglesItemsContent(tracks, onPlayList, tracks, selection, menuItems, currentTrackId, artwork, isPlaying)
                // Keys tie each row's item state to its track id. LazyColumn rejects duplicate
                // keys, so two tracks sharing an id would fail here.
                itemsIndexed(tracks, key = { _, track -> "single-${track.id}" }) { index, _ -> rows.renderItem(this, index) }
            }
        }
    }
}

/**
 * Used both for a failed load with no result and for the status in which no release could be read.
 * Retry calls the forced load passed in as onRetry.
 */
@Composable
private fun SinglesUnavailable(message: String, onRetry: () -> Unit) {
    val c = DesktopThemeColors.colors
    Column(
        Modifier.fillMaxWidth().padding(vertical = Dimens.sectionSpacing),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Dimens.spacingSmall),
    ) {
        // The icon has no content description because the title text below carries the meaning.
        Icon(Icons.Filled.WarningAmber, null, Modifier.size(28.dp), tint = c.textSecondary)
        Text(
            "Couldn't load singles",
            color = c.textPrimary,
            style = AppTypography.title,
        )
        Text(
            message,
            color = c.textSecondary,
            style = AppTypography.body,
        )
        libraryActionButton(Icons.Filled.Refresh, "Retry", onRetry)
    }
}

/**
 * Each of the two notes is checked on its own, so a result that both hit the scan limit and had
 * failed releases shows both lines.
 */
@Composable
private fun ScanFooter(result: RecentSinglesResult) {
    val c = DesktopThemeColors.colors
    Column(
        Modifier.fillMaxWidth().padding(bottom = Dimens.spacingSmall),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        if (result.reachedScanLimit) {
            Text(
                "Singles from the newest 300 releases.",
                color = c.textSecondary,
                style = AppTypography.caption,
            )
        }
        if (result.failedReleases > 0) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Icon(Icons.Filled.WarningAmber, null, Modifier.size(12.dp),
                    tint = c.textSecondary)
                Text(
                    "Some releases couldn't be loaded.",
                    color = c.textSecondary,
                    style = AppTypography.caption,
                )
            }
        }
    }
}

/** A scene's title with [trailing] controls after it, on one row. */
@Composable
private fun SectionTitleWithFlags(title: String, trailing: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(bottom = Dimens.spacingSmall),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.spacingSmall),
    ) {
        // Weight 1 lets the title take all the leftover width, which pushes the trailing controls
        // to the right edge.
        Text(title, color = DesktopThemeColors.colors.textPrimary, style = AppTypography.title, modifier = Modifier.weight(1f))
        trailing()
    }
}

/** A note where the list would stand. */
@Composable
private fun PlaceholderCard(text: String) {
    val c = DesktopThemeColors.colors
    // Background is applied before padding, so the surface colour fills the padded area around the
    // text.
    Text(text, color = c.textSecondary, style = AppTypography.body,
        modifier = Modifier.fillMaxWidth().background(c.surface).padding(Dimens.screenPadding))
}

/**
 * A thin wrapper so the list's loading branch names a placeholder rather than the spinner
 * directly.
 */
@Composable
private fun LoadingPlaceholder() = LoadingSpinner()

