/*
 * Draws a directory browser: a breadcrumb header above one of four bodies, which are a loading
 * spinner, an error message, an empty message, or a scrolling list of folder rows followed by
 * track rows. DirectoriesScene holds none of the listing data. The lists, the kind, and the
 * loading and error flags all come from the caller, and every tap goes back out through the
 * callbacks, so navigation and reloading happen outside this code. The scene's own state is only
 * the list scroll position, which the list shares with the scrollbar, and the index of the
 * long-pressed track. The private composables below are layout helpers fed entirely by the scene's
 * arguments.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.drawWithDefaultContent
import app.renlevo.desktop.onPress
import androidx.compose.foundation.combinedClickable

/**
 * onCrumbClick receives the crumb's position in breadcrumbs, and onTrackClick receives the track's
 * position in tracks, never counting folders. The cover slot defaults to drawing nothing, so a
 * folder that has an artwork id shows a plain tile unless the caller supplies a cover.
 */
@Composable
fun DirectoriesScene(
    breadcrumbs: List<DirectoryCrumb>,
    folders: List<DirectoryFolder>,
    tracks: List<DirectoryTrack>,
    kind: DirectoryKind,
    loading: Boolean,
    error: String?,
    onFolderClick: (DirectoryFolder) -> Unit,
    onBack: () -> Unit,
    onCrumbClick: (Int) -> Unit,
    onRetry: () -> Unit,
    onTrackClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
    cover: @Composable (String?, Modifier) -> Unit = { _, _ -> },
) {
    val colors = DesktopThemeColors.colors
    // Created outside the when so that the same state object goes both to the LazyColumn and to
    // the scrollbar laid over the whole Box.
    val listState = rememberLazyListState()
    // A value of -1 matches no track index, so no row starts highlighted. A long press stores the
    // pressed track's position, which remember keeps across recompositions but loses when the
    // scene leaves the composition.
    var selectedIndex by remember { mutableIntStateOf(-1) }
    Box(modifier = modifier.fillMaxSize().background(colors.canvas)) {
        Column(modifier = Modifier.fillMaxSize()) {
            Breadcrumb(
                crumbs = breadcrumbs,
                onBack = onBack,
                onCrumbClick = onCrumbClick,
                modifier = Modifier.padding(
                    start = Dimens.Spacing.pagePadding,
                    top = Dimens.Spacing.pagePadding,
                    end = Dimens.Spacing.pagePadding,
                    bottom = Dimens.Spacing.pageBottom,
                ),
            )
            // Branches are tested in order, so loading wins over an error and an error wins over
            // emptiness. For example, loading=true with a non-null error still shows only the
            // spinner.
            when {
                loading -> LoadingSpinner()
                // The error branch is the only caller that passes both a label and an action, so
                // it is the only message that shows a Retry button.
                error != null -> {
                    DirectoriesMessage(
                        title = "Could not load this folder",
                        message = error,
                        actionLabel = "Retry",
                        onAction = onRetry,
                    )
                }
                // Emptiness needs both lists to be empty. A listing with only folders or only
                // tracks still goes to the list branch.
                folders.isEmpty() && tracks.isEmpty() -> {
                    val (title, message) = emptyMessageFor(kind)
                    DirectoriesMessage(title = title, message = message)
                }
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(
                        start = Dimens.Spacing.pagePadding,
                        end = Dimens.Spacing.pagePadding,
                        bottom = Dimens.Spacing.listBottom,
                    ),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Keys are prefixed because LazyColumn needs unique keys across all its items,
                    // and a folder and a track may share an id string.
                    items(
                        count = folders.size,
                        key = { "folder-${folders[it].id}" },
                    ) { index ->
                        val folder = folders[index]
                        // The icon follows the kind of the listing being shown, not anything on
                        // the folder itself, so every folder row in one listing gets the same
                        // fallback icon.
                        FolderRow(
                            name = folder.name,
                            icon = iconFor(kind),
                            coverArtId = folder.coverArtId,
                            cover = cover,
                            onClick = { onFolderClick(folder) },
                        )
                    }
                    // This items block numbers its rows from zero again. With 3 folders and 2
                    // tracks, clicking the second track passes 1 to onTrackClick, not 4.
                    items(
                        count = tracks.size,
                        key = { "track-${tracks[it].id}" },
                    ) { index ->
                        val track = tracks[index]
                        // The highlight compares list positions, so after the tracks list changes
                        // it stays on whatever track now sits at the stored index.
                        SongRow(
                            track = track,
                            onClick = { onTrackClick(index) },
                            highlighted = index == selectedIndex,
                            onLongClick = { selectedIndex = index },
                        )
                    }
                }
            }
        }
        // Placed after the Column so it draws on top of the list, and given the BoxScope so it can
        // align itself inside the Box.
        AutoHideScrollbar(this, listState)
    }
}

@Composable
private fun Breadcrumb(
    crumbs: List<DirectoryCrumb>,
    onBack: () -> Unit,
    onCrumbClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = DesktopThemeColors.colors
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.gap),
    ) {
        Text("Directories", color = colors.textPrimary, style = AppTypography.title)
        // The crumb trail and the back button only appear below the root.
        if (crumbs.size > 1) {
            Text("·", color = colors.textTertiary, style = AppTypography.label)
            // With crumbs A, B and C, A and B are pressable with indices 0 and 1 and each is
            // followed by a chevron, while C is drawn in the primary colour with no chevron.
            crumbs.forEachIndexed { index, crumb ->
                val isLast = index == crumbs.lastIndex
                Text(
                    text = crumb.name,
                    modifier = if (isLast) Modifier else Modifier.onPress { onCrumbClick(index) },
                    color = if (isLast) colors.textPrimary else colors.textSecondary,
                    maxLines = 1,
                    style = AppTypography.label,
                )
                if (!isLast) Icon(
                    Icons.Filled.ChevronRight,
                    null,
                    Modifier.size(12.dp),
                    colors.textTertiary,
                )
            }
            // The weighted spacer takes all the leftover width, which pushes the Back pill to the
            // right edge.
            Spacer(Modifier.weight(1f))
            // Clip comes before background so the accent fill is drawn with rounded corners.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(AppShapes.small))
                    .background(colors.accentSolid)
                    .onPress(onBack)
                    .padding(horizontal = Dimens.Spacing.gap, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Icon(
                    Icons.Filled.ChevronLeft,
                    null,
                    Modifier.size(14.dp),
                    colors.onAccent,
                )
                Text("Back", color = colors.onAccent, style = AppTypography.action)
            }
        }
    }
}

@Composable
private fun DirectoriesMessage(
    title: String,
    message: String?,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    val colors = DesktopThemeColors.colors
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // The width cap keeps long error text wrapping in a narrow centred column on wide windows.
        Column(
            modifier = Modifier
                .widthIn(max = 400.dp)
                .padding(Dimens.Spacing.inner),
            verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.gap),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                Icons.Filled.Folder,
                null,
                Modifier.size(40.dp),
                colors.textTertiary,
            )
            Text(
                title,
                color = colors.textPrimary,
                style = AppTypography.heading,
                textAlign = TextAlign.Center,
            )
            // A null or blank message draws no text line, leaving only the icon and the title.
            if (!message.isNullOrBlank()) {
                Text(
                    message,
                    color = colors.textSecondary,
                    style = AppTypography.label,
                    textAlign = TextAlign.Center,
                )
            }
            // The button appears only when both a label and a handler are given. Passing just one
            // of them shows no button.
            if (actionLabel != null && onAction != null) {
                Spacer(Modifier.size(Dimens.Spacing.spacer))
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(AppShapes.medium))
                        .background(colors.accentSolid)
                        .onPress(onAction)
                        .padding(
                            horizontal = Dimens.Spacing.inner,
                            vertical = 8.dp,
                        ),
                ) {
                    Text(actionLabel, color = colors.onAccent, style = AppTypography.action)
                }
            }
        }
    }
}

@Composable
private fun FolderRow(
    name: String,
    icon: ImageVector,
    coverArtId: String?,
    cover: @Composable (String?, Modifier) -> Unit,
    onClick: () -> Unit,
) {
    val colors = DesktopThemeColors.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppShapes.medium))
            .background(colors.elevated)
            .onPress(onClick)
            .padding(horizontal = Dimens.Spacing.inner, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.inner),
    ) {
        // This tile is the same 44dp size as the track tile in SongRow, so folder rows and track
        // rows line up.
        Box(
            modifier = Modifier
                .size(44.dp)
                .drawWithDefaultContent()
                .clip(RoundedCornerShape(AppShapes.small))
                .background(colors.elevated),
            contentAlignment = Alignment.Center,
        ) {
            if (coverArtId != null) {
                // The cover provider paints the folder's artwork across the whole box.
                cover(coverArtId, Modifier.fillMaxSize())
            } else {
                // No artwork id: show the icon for the directory kind.
                Icon(icon, null, Modifier.size(20.dp), colors.resolvedAccentSolid)
            }
        }
        // Weight 1f gives the name all the remaining width, so the chevron stays at the right edge
        // and a long name is cut to one line instead of pushing the chevron out.
        Text(
            name,
            modifier = Modifier.weight(1f),
            color = colors.textPrimary,
            maxLines = 1,
            style = AppTypography.rowTitle,
        )
        Icon(
            Icons.Filled.ChevronRight,
            null,
            Modifier.size(14.dp),
            colors.textTertiary,
        )
    }
}

@Composable
private fun SongRow(
    track: DirectoryTrack,
    onClick: () -> Unit,
    highlighted: Boolean = false,
    onLongClick: () -> Unit = {},
) {
    val colors = DesktopThemeColors.colors
    // Backgrounds stack in the order they are applied: elevated first, then focused or transparent
    // on top, both inside the rounded clip. combinedClickable comes before padding, so the padded
    // edges also respond to clicks and long presses.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppShapes.medium))
            .background(colors.elevated)
            // The highlighted row gets a second background layer.
            .background(if (highlighted) DesktopThemeColors.colors.focused else Color.Transparent)
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
            .padding(horizontal = Dimens.Spacing.inner, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.inner),
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(AppShapes.small))
                .background(colors.elevated),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.MusicNote,
                null,
                Modifier.size(18.dp),
                colors.textTertiary,
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                track.title,
                color = colors.textPrimary,
                maxLines = 1,
                style = AppTypography.trackTitle,
            )
            // The artist line is skipped when the artist is null or blank, which leaves the title
            // alone in the column.
            track.artist
                ?.takeIf { it.isNotBlank() }
                ?.let {
                    Text(it, color = colors.textSecondary, maxLines = 1, style = AppTypography.caption)
                }
        }
        // No duration means no trailing text. A monospace font gives every digit the same width,
        // so durations line up across rows.
        track.duration?.let {
            DurationText(DurationFormatter.formatDuration(it), AppTypography.caption.copy(fontFamily = FontFamily.Monospace), colors.textTertiary)
        }
    }
}

/**
 * Because this when is used as a value it must cover every kind, so adding a DirectoryKind fails
 * to compile until a case is added here and in emptyMessageFor.
 */
private fun iconFor(kind: DirectoryKind): ImageVector = when (kind) {
    DirectoryKind.ROOT -> Icons.Filled.Storage
    DirectoryKind.MUSIC_FOLDER -> Icons.Filled.Mic
    DirectoryKind.DIRECTORY -> Icons.Filled.Folder
}

/**
 * The DIRECTORY case gives a title only. DirectoriesMessage hides blank messages, so that empty
 * state shows just the icon and the title.
 */
private fun emptyMessageFor(kind: DirectoryKind): Pair<String, String> = when (kind) {
    DirectoryKind.ROOT -> "No music folders" to
        "Your server hasn't exposed any music folders via the Subsonic API."
    DirectoryKind.MUSIC_FOLDER -> "Nothing here" to "No artists in this folder."
    DirectoryKind.DIRECTORY -> "Empty folder" to ""
}
