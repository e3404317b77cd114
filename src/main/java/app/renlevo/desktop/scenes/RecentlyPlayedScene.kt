/*
 * Renders a "Recently Played" screen of scrobbles as a Compose desktop scene. RecentlyPlayedScene
 * either gives the caller's header nothing or sets up a tab state that the segmented control reads
 * and writes. On the tracks tab, ScrobbleList builds a LazyColumn through buildScrobbleItems. That
 * column holds a title row, then a loading, error or empty placeholder, or a slice of scrobble
 * rows plus a footer that grows the slice by 50. Each row shows the title, an artist/album
 * subtitle and a relative time from formatTimeAgo, measured against the nowMs passed down from the
 * scene.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.api.enrich.LastFmScrobble
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress
import app.renlevo.desktop.primaryButton
import java.time.Instant
import java.time.ZoneId

/**
 * Side length of the square placeholder box at the start of each scrobble row.
 */
private val ThumbnailSize = 48.dp

/**
 * The header slot receives null when tabs are hidden, or else a composable tab row for the caller
 * to place. nowMs defaults to the clock at each recomposition, so relative times only move forward
 * when the scene recomposes.
 */
@Composable
fun RecentlyPlayedScene(
    state: LazyListState = rememberLazyListState(),
    header: @Composable ((@Composable () -> Unit)?) -> Unit,
    showTabs: Boolean,
    list: List<LastFmScrobble>,
    isLoading: Boolean,
    emptyMessage: String?,
    onEmptyAction: () -> Unit,
    onItemClick: (LastFmScrobble) -> Unit,
    nowMs: Long = System.currentTimeMillis(),
    modifier: Modifier = Modifier
) {
    // This returns before the tab state is remembered. Turning showTabs off and on again therefore
    // starts a fresh state, which goes back to ALBUMS.
    if (!showTabs) {
        header(null)
        return
    }

    // Selection starts on the albums tab and is kept across recompositions while this branch stays
    // in the composition.
    val tab = remember { mutableStateOf(LibrarySection.ALBUMS) }
    val colors = DesktopThemeColors.getColors()
    // The same tab row lambda is handed to both branches, so the control appears in whichever
    // header is on screen.
    val tabRow: @Composable () -> Unit = { tab.TabRow() }

    Box(
        modifier = modifier.fillMaxSize().background(colors.canvas),
        contentAlignment = Alignment.TopStart,
    ) {
        // On ALBUMS only the caller's header is drawn, given the tab row, and the scrobble
        // arguments go unused. On TRACKS the tab row sits in the list's own title row.
        when (tab.value) {
            LibrarySection.ALBUMS -> header(tabRow)
            LibrarySection.TRACKS -> ScrobbleList(
                state, list, isLoading, emptyMessage, onEmptyAction, onItemClick, nowMs, tabRow,
            )
        }
    }
}

@Composable
private fun ScrobbleList(
    state: LazyListState,
    list: List<LastFmScrobble>,
    isLoading: Boolean,
    emptyMessage: String?,
    onEmptyAction: () -> Unit,
    onItemClick: (LastFmScrobble) -> Unit,
    nowMs: Long,
    headerActions: @Composable () -> Unit,
) {
    // Number of scrobbles shown; reset when the list changes and raised by "Show more".
    val shown = remember(list) { mutableStateOf(50) }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = state,
        contentPadding = PaddingValues(
            start = Dimens.Spacing.screenPadding,
            top = Dimens.Spacing.screenPadding,
            end = Dimens.Spacing.screenPadding,
            bottom = Dimens.Spacing.bottomPadding,
        ),
        verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.listSpacing),
    ) {
        buildScrobbleItems(
            list = list,
            isLoading = isLoading,
            emptyMessage = emptyMessage,
            headerActions = headerActions,
            onEmptyAction = onEmptyAction,
            shown = shown,
            nowMs = nowMs,
            onItemClick = onItemClick,
        )
    }
}

/**
 * Reads the current value to mark the selected section, and writes the chosen one back. That
 * triggers a recomposition, which switches the branch in RecentlyPlayedScene.
 */
@Composable
private fun MutableState<LibrarySection>.TabRow() {
    AlbumCardComponents.showLibrarySegmentedControl(
        sections = LibrarySection.entries,
        selected = value,
        label = LibrarySection::title,
        onSelect = { value = it },
    )
}

/**
 * Only invokes content. The RowScope receiver means it can be called only where a row scope is
 * available, such as the title row's actions slot.
 */
@Composable
private fun RowScope.HeaderActions(content: @Composable () -> Unit) = content()

private fun LazyListScope.buildScrobbleItems(
    list: List<LastFmScrobble>,
    isLoading: Boolean,
    emptyMessage: String?,
    headerActions: @Composable () -> Unit,
    onEmptyAction: () -> Unit,
    shown: MutableState<Int>,
    nowMs: Long,
    onItemClick: (LastFmScrobble) -> Unit,
) {
    // The title item comes first in every state, so the heading and tabs stay visible during
    // loading, errors and empty results.
    item { HeaderItem(headerActions) }
    when {
        // Order decides precedence for an empty list: loading wins over an error message, and that
        // wins over the plain empty view. A non-empty list ignores isLoading and emptyMessage.
        list.isEmpty() && isLoading -> item { RecentlyPlayedSceneFixedContent.recentlyPlayedLoadingLambda(this) }
        list.isEmpty() && emptyMessage != null -> item { ActionItem(emptyMessage, onEmptyAction) }
        list.isEmpty() -> item { RecentlyPlayedSceneFixedContent.recentlyPlayedEmptyLambda(this) }
        else -> {
            // take clamps to the list size. For example, with 120 scrobbles the list starts at 50
            // rows with a footer. After two clicks shown is 150, take returns all 120 and the
            // footer is hidden.
            val visible = list.take(shown.value)
            // Items are addressed by index with no key, so rows are identified by position in the
            // list.
            items(visible.size) { ScrobbleItem(visible, nowMs, onItemClick, it) }
            if (shown.value < list.size) item { ShowMoreFooter(shown) }
        }
    }
}

@Composable
private fun LazyItemScope.HeaderItem(headerActions: @Composable () -> Unit) {
    AlbumCardComponents.LibraryTitleRow(
        text = "Recently Played",
        actions = { HeaderActions(headerActions) },
    )
}

@Composable
private fun LazyItemScope.ActionItem(text: String, onClick: () -> Unit) {
    // Shows the message with a control that runs onEmptyAction when clicked.
    AlbumCardComponents.showLibraryError(text, onClick)
}

/**
 * The row and its click callback both index the same list, so a click reports the scrobble that
 * row shows.
 */
@Composable
private fun LazyItemScope.ScrobbleItem(
    list: List<LastFmScrobble>,
    nowMs: Long,
    onItemClick: (LastFmScrobble) -> Unit,
    index: Int
) = ScrobbleRow(list[index], nowMs, { onItemClick(list[index]) })

@Composable
private fun ScrobbleRow(item: LastFmScrobble, nowMs: Long, onClick: () -> Unit) {
    val colors = DesktopThemeColors.getColors()
    // Remembered per row so the hover state survives recomposition; hoverable below feeds it.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val background = if (isHovered) colors.elevated else Color.Transparent
    // clip comes before background so the hover fill follows the rounded row shape.
    val rowModifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(AppShapes.Shapes.row))
        .background(background)
        .hoverable(interactionSource = interactionSource)
        .onPress(onClick = onClick)
    // Null or blank parts are dropped before joining. An artist "A" with no album gives "A", and
    // both missing gives an empty second line.
    val subtitle = listOfNotNull(
        item.artist?.takeIf { it.isNotBlank() },
        item.album?.takeIf { it.isNotBlank() },
    ).joinToString(" · ")

    Row(
        modifier = rowModifier.padding(
            horizontal = Dimens.Spacing.rowHorizontalPadding,
            vertical = 6.dp,
        ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.rowSpacing),
    ) {
        // A fixed note icon on a tinted box; no artwork is loaded here.
        Box(
            modifier = Modifier
                .size(ThumbnailSize)
                .clip(RoundedCornerShape(AppShapes.Shapes.thumbnail))
                .background(colors.elevated),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.MusicNote,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colors.textTertiary,
            )
        }
        // weight(1f) gives the text column the remaining width, so the time column keeps its
        // natural size and long titles end in an ellipsis.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.title,
                color = colors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = AppTypography.Typography.title,
            )
            Text(
                text = subtitle,
                color = colors.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = AppTypography.Typography.subtitle,
            )
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Icon(
                imageVector = Icons.Default.History,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = colors.textTertiary,
            )
            Text(
                text = formatTimeAgo(item.playedAtMs, nowMs),
                color = colors.textTertiary,
                style = AppTypography.Typography.subtitle,
            )
        }
    }
}

@Composable
private fun LazyItemScope.ShowMoreFooter(shown: MutableState<Int>) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = Dimens.Spacing.footerPadding),
        contentAlignment = Alignment.Center,
    ) {
        // Each click adds 50 to the count. Because the state is remembered with list as its key, a
        // new list resets it to 50.
        primaryButton(
            text = "Show more",
            onClick = { shown.value += 50 },
        )
    }
}

/**
 * Integer division truncates each unit. 59 seconds gives "now", 90 minutes gives "1h", and 6 days
 * 23 hours gives "6d". From 7 days on, the result is the ISO local date (yyyy-MM-dd) of the play
 * in the system default time zone.
 */
internal fun formatTimeAgo(playedAtMs: Long, nowMs: Long): String {
    // A play time after nowMs is clamped to zero elapsed time, so it shows as "now" instead of a
    // negative count.
    val ms = (nowMs - playedAtMs).coerceAtLeast(0L)
    val minutes = ms / 60_000
    val hours = minutes / 60
    val days = hours / 24
    return when {
        minutes < 1 -> "now"
        minutes < 60 -> "${minutes}m"
        hours < 24 -> "${hours}h"
        days < 7 -> "${days}d"
        else -> Instant.ofEpochMilli(playedAtMs).atZone(ZoneId.systemDefault()).toLocalDate().toString()
    }
}
