/*
 * Renders the download screen entirely from state the caller passes in, and reports every user
 * action back through callbacks. The only state it keeps is local to the UI: whether the stop
 * confirmation is open, whether the per-track list is expanded, and an "already queued" notice.
 * DownloadInProgressScene picks one of three layouts. With no batch and no history it shows an
 * empty placeholder; with no batch it shows history only; with a batch it shows stats, the active
 * batch card, the "Up next" list and the history. HistorySection, HistoryRow, UpNextRow,
 * BatchTrackRow, Stat and TextAction are leaf pieces fed by it, and the caller's coverArt slot is
 * passed down to every row that draws a cover. Clicking a history entry either sets the notice
 * pair, which HistorySection routes to the matching HistoryRow as its tag, or hands the entry's
 * tracks to onSelectionChanged.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowCircleDown
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Speed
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppDimens
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.Tooltip
import app.renlevo.desktop.drawWithDefaultContent
import app.renlevo.desktop.tileClickable
import app.renlevo.desktop.data.BatchProgress
import app.renlevo.desktop.data.BatchTrack
import app.renlevo.desktop.data.DownloadHistory
import app.renlevo.desktop.data.QueuedBatch
import app.renlevo.desktop.onPress
import kotlin.Pair

/**
 * Fixed color that does not come from the theme. BatchTrackRow uses it for DONE status dots and
 * HistoryRow for COMPLETED outcome text.
 */
private val accentColor: Color = Color(0xFF34C759)

/**
 * Fixed warning color that does not come from the theme. It is used for FAILED track dots, FAILED
 * history outcomes and every lastFailure message, in both the batch card and the history rows.
 */
private val failedColor: Color = Color(0xFFFF9500)

/** Maximum height of the scrollable "Up next" list. */
private val LIST_MAX_HEIGHT: Dp = 220.dp

/**
 * Scene showing the running download batch: transfer stats, the active batch card with its
 * progress bar and optional per-track list, the "Up next" queue and the download history.
 * Stopping a batch asks for confirmation first.
 */
@Composable
public fun DownloadInProgressScene(
    batch: BatchProgress?,
    rate: Long,
    streams: Int,
    queued: Int,
    paused: Boolean,
    upNext: List<QueuedBatch>,
    history: List<DownloadHistory.Entry>,
    queuedIds: Set<String>,
    onTogglePause: () -> Unit,
    onStop: () -> Unit,
    onRetry: (String) -> Unit,
    selected: Set<String> = emptySet(),
    onUpdate: (String) -> Unit = {},
    onClearHistory: () -> Unit,
    onSelectionChanged: (List<Track>, String) -> Unit,
    onOpenTrack: () -> Unit,
    coverArt: @Composable (uri: String?, modifier: Modifier) -> Unit,
    title: String = "Settings",
    modifier: Modifier = Modifier
) {
    // Theme colors are read once here and used throughout the scene body below.
    val colors = AppTheme.getColors()
    // The outer column and AutoHideScrollbar share this scroll state, so the scrollbar always
    // reflects the column's offset.
    val scrollState = rememberScrollState()
    // Stays true while ConfirmDialog is on screen. The Stop action sets it, and it is reset by
    // either dialog button, after onStop in the confirm case.
    var stopDialogVisible by remember { mutableStateOf(false) }
    // The remember has no key, so the expanded or collapsed choice survives recomposition and
    // carries over when a different batch arrives while the scene stays composed.
    var tracksExpanded by remember { mutableStateOf(false) }
    // Holds the notice as a pair of history entry id and text. It is set when the user clicks a
    // history entry whose id is already in queuedIds; for entry "a" titled "X" it becomes ("a",
    // "X"), and the row for "a" then shows "X" under its details.
    var activeUpdate by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Clears the notice once its entry has left the queue.
    LaunchedEffect(queuedIds) {
        // The effect is keyed only on queuedIds, so it reruns each time a new set arrives. For
        // example, a notice for "a" survives the set {a, b} and is cleared when the set becomes
        // {b}.
        val id = activeUpdate?.first
        if (id != null && !queuedIds.contains(id)) activeUpdate = null
    }
    // The Box lets the scrollbar and the stop dialog sit on top of the scrolling column instead of
    // inside it.
    Box(
        modifier = modifier.fillMaxSize().background(colors.canvas)
    ) {
        // verticalScroll is applied before padding, so the padding belongs to the scrolled
        // content. The larger bottom padding therefore appears only after the last item.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(scrollState).padding(
                start = AppDimens.spacingSmall,
                top = AppDimens.spacingSmall,
                end = AppDimens.spacingSmall,
                bottom = AppDimens.spacingLarge
            ),
            verticalArrangement = Arrangement.spacedBy(AppDimens.spacingSmall)
        ) {
            // The title, with a leading marker character, works as a link that calls onOpenTrack
            // when pressed. Clip comes before onPress so the press feedback is rounded, and
            // padding comes after so the padded area is pressable too.
            Text(
                text = "\u2039 $title",
                color = colors.resolvedAccentSolid,
                style = AppTypography.titleSmall(),
                modifier = Modifier.clip(RoundedCornerShape(AppShapes.small())).onPress(onOpenTrack)
                    .padding(horizontal = AppDimens.spacingXSmall, vertical = 4.dp)
            )
            // Three cases are checked in order. First, no batch and no history gives the
            // placeholder; second, no batch with history gives a status line plus history;
            // otherwise the full batch layout is shown.
            if (batch == null && history.isEmpty()) {
                // Centered placeholder made of a large icon, a heading and a hint. It only appears
                // when there is nothing active and nothing in history.
                Column(
                    modifier = Modifier.fillMaxWidth().padding(vertical = AppDimens.spacingMedium),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(AppDimens.spacingXSmall)
                ) {
                    Icon(
                        imageVector = Icons.Filled.ArrowCircleDown,
                        contentDescription = null,
                        modifier = Modifier.size(40.dp),
                        tint = colors.textSecondary
                    )
                    Text(
                        text = "No downloads in progress",
                        color = colors.textSecondary,
                        style = AppTypography.titleMedium()
                    )
                    Text(
                        text = "Download an album or playlist and its progress shows up here.",
                        color = colors.textTertiary,
                        style = AppTypography.bodySmall()
                    )
                }
            } else if (batch == null) {
                // Small status line shown above the history when nothing is downloading.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(AppDimens.spacingXSmall),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Filled.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = colors.textTertiary
                    )
                    Text(
                        text = "No active downloads",
                        color = colors.textTertiary,
                        style = AppTypography.titleSmall()
                    )
                }
                // activeUpdate is passed as the selected pair, so the row for a queued entry shows
                // the notice text instead of the entry being queued a second time.
                HistorySection(history, activeUpdate, coverArt, onClearHistory) { entry ->
                    // Entries that are already queued only get a notice instead of being queued again.
                    if (queuedIds.contains(entry.id)) {
                        activeUpdate = entry.id to entry.title
                    } else {
                        // An empty exclusion set is passed, so every track that
                        // retryTracksExcluding yields for the entry goes to onSelectionChanged
                        // together with the entry title.
                        onSelectionChanged(entry.retryTracksExcluding(emptySet()), entry.title)
                    }
                }
            } else {
                // Three stat tiles, each with weight 1f, share the row width equally whatever the
                // length of their values.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AppDimens.statSpacing)
                ) {
                    // The raw rate value goes through DownloadsSceneHelpers.formatSpeed before
                    // display; streams and queued are shown as plain integers.
                    Stat(Icons.Filled.Speed, DownloadsSceneHelpers.formatSpeed(rate), "speed", Modifier.weight(1f))
                    Stat(Icons.Filled.Bolt, streams.toString(), "streams", Modifier.weight(1f))
                    Stat(Icons.Filled.Inbox, queued.toString(), "in queue", Modifier.weight(1f))
                }
                // The active batch card shows the cover on the left and, on the right, a column
                // holding the title, counts, progress, current track, failure and track list.
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(AppShapes.cardRadius()))
                        .background(colors.surface).padding(AppDimens.cardPadding),
                    horizontalArrangement = Arrangement.spacedBy(AppDimens.cardPadding)
                ) {
                    // The fixed 56 dp cover box is clipped to the cover radius. Its surfaceVariant
                    // background shows wherever the coverArt slot draws nothing.
                    Box(
                        modifier = Modifier.size(56.dp).drawWithDefaultContent()
                            .clip(RoundedCornerShape(AppShapes.coverRadius())).background(colors.surfaceVariant)
                    ) {
                        coverArt(batch.coverArtId, Modifier.fillMaxSize())
                    }
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // weight(1f) lets the title take the remaining width, so Pause and
                            // Stop stay at the end while a long title is ellipsized to one line.
                            Text(
                                text = batch.title,
                                modifier = Modifier.weight(1f),
                                color = colors.textPrimary,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = AppTypography.cardTitle()
                            )
                            // Pause/Resume and Stop appear only while the batch isn't finished, so
                            // a completed batch offers no controls.
                            if (!batch.isFinished) {
                                // The label follows paused, but both labels call the same
                                // onTogglePause. The caller decides which way to toggle.
                                TextAction(if (paused) "Resume" else "Pause", onTogglePause)
                                // Stop only opens the confirmation; onStop runs from the dialog's
                                // confirm button.
                                TextAction("Stop") { stopDialogVisible = true }
                            }
                        }
                        // For completed 3, total 10 and failed 2, this reads "3 of 10 tracks"
                        // followed by a separator and "2 failed". When failed is 0 the suffix is
                        // an empty string.
                        Text(
                            text = "${batch.completed} of ${batch.total} tracks" +
                                (if (batch.failed > 0) " \u00b7 ${batch.failed} failed" else ""),
                            color = colors.textSecondary,
                            style = AppTypography.bodySmall()
                        )
                        // The 4 dp track fills its width, and the inner bar's width fraction is
                        // progress clamped to 0..1. For example, 0.35 fills 35%, 1.4 fills 100%
                        // and a negative value draws nothing.
                        Box(
                            modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp))
                                .background(colors.surfaceVariant)
                        ) {
                            Box(
                                modifier = Modifier.fillMaxWidth(batch.progress.toFloat().coerceIn(0.0f, 1.0f))
                                    .height(4.dp).clip(RoundedCornerShape(2.dp)).background(colors.accent)
                            )
                        }
                        if (!batch.isFinished) {
                            // The currently downloading title appears only while the batch runs
                            // and only if currentTitle is non-null.
                            batch.currentTitle?.let { track ->
                                Text(
                                    text = "Downloading: $track",
                                    color = colors.textTertiary,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    style = AppTypography.bodySmall()
                                )
                            }
                        }
                        // lastFailure is not gated on isFinished, so the last error stays visible
                        // after the batch ends.
                        batch.lastFailure?.let { error ->
                            Text(
                                text = error,
                                color = failedColor,
                                style = AppTypography.bodySmall()
                            )
                        }
                        // The show/hide toggle and the list are omitted entirely when the batch
                        // has no tracks.
                        if (batch.tracks.isNotEmpty()) {
                            // Pressing the text-and-chevron row flips tracksExpanded. The text and
                            // the chevron direction both read the same flag.
                            Row(
                                modifier = Modifier.onPress { tracksExpanded = !tracksExpanded },
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = if (tracksExpanded) "Hide Tracks" else "Show All Tracks",
                                    color = colors.resolvedAccentSolid,
                                    style = AppTypography.bodySmall()
                                )
                                Icon(
                                    imageVector = if (tracksExpanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                                    contentDescription = null,
                                    modifier = Modifier.size(14.dp),
                                    tint = colors.resolvedAccentSolid
                                )
                            }
                            if (tracksExpanded) {
                                // Every track is composed at once with forEach inside the outer
                                // scrolling column. Long batches therefore add their full height
                                // to the page.
                                Column(
                                    modifier = Modifier.padding(top = 2.dp),
                                    verticalArrangement = Arrangement.spacedBy(6.dp)
                                ) {
                                    batch.tracks.forEach { track ->
                                        BatchTrackRow(track)
                                    }
                                }
                            }
                        }
                    }
                }
                // The "Up next" block appears only with a non-empty queue. The inner list has its
                // own scroll state, and the height cap gives it a finite height inside the outer
                // scrolling column.
                if (upNext.isNotEmpty()) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(AppDimens.spacingXSmall)
                    ) {
                        Text(
                            text = "Up next",
                            color = colors.textTertiary,
                            style = AppTypography.bodySmall()
                        )
                        Column(
                            modifier = Modifier.heightIn(max = LIST_MAX_HEIGHT).verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(AppDimens.spacingXSmall)
                        ) {
                            // For each row, isPaused is whether selected contains the item id, the
                            // pause/resume icon calls onUpdate with that id, and the remove icon
                            // calls onRetry with that id.
                            upNext.forEach { item ->
                                UpNextRow(
                                    item,
                                    coverArt,
                                    selected.contains(item.id),
                                    { onUpdate(item.id) },
                                    { onRetry(item.id) }
                                )
                            }
                        }
                    }
                }
                // In the batch layout, history appears only when it is non-empty. Clicks are
                // handled exactly as in the no-batch branch.
                if (history.isNotEmpty()) {
                    HistorySection(history, activeUpdate, coverArt, onClearHistory) { entry ->
                        // Entries that are already queued only get a notice instead of being queued again.
                        if (queuedIds.contains(entry.id)) {
                            activeUpdate = entry.id to entry.title
                        } else {
                            onSelectionChanged(entry.retryTracksExcluding(emptySet()), entry.title)
                        }
                    }
                }
            }
        }
        // Drawn in the Box scope on top of the column and bound to the same scrollState, so it
        // moves with the page scroll.
        AutoHideScrollbar(this, scrollState)
        if (stopDialogVisible) {
            // Positional arguments in order: title, explanation, confirm label, confirm action,
            // then dismiss action.
            ConfirmDialog(
                "Stop this download?",
                "Tracks already downloaded stay on your computer. Anything still waiting is removed from the queue.",
                "Stop Downloading",
                {
                    // onStop runs before the dialog flag is cleared, so the stop request is made
                    // even though the dialog is leaving composition.
                    onStop()
                    stopDialogVisible = false
                },
                { stopDialogVisible = false }
            )
        }
    }
}

// History section: a header row with a clear action, then one row per history entry.
// The entry whose id matches the first value of the selected pair gets its second value.
@Composable
private fun HistorySection(
    history: List<DownloadHistory.Entry>,
    selected: Pair<String, String>?,
    renderDiffViewer: @Composable (String?, Modifier) -> Unit,
    onClearHistory: () -> Unit,
    onSelect: (DownloadHistory.Entry) -> Unit,
) {
    // The colors come from DesktopThemeColors.current, not AppTheme as in the scene body.
    val colors = DesktopThemeColors.current
    // The header row with History and Clear comes first, then one HistoryRow per entry in list
    // order.
    Column(verticalArrangement = Arrangement.spacedBy(Dimens.sectionGap)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "History",
                color = colors.textTertiary,
                style = AppTypography.label,
                modifier = Modifier.weight(1f),
            )
            // Clear calls onClearHistory directly, with no confirmation step.
            Text(
                text = "Clear",
                color = colors.accentSolid,
                style = AppTypography.label,
                modifier = Modifier.tileClickable(onClearHistory),
            )
        }
        // One timestamp is read for the whole section and passed to every row, so all the "time
        // ago" labels are measured against the same moment.
        val now = rememberNowMs()
        // Each row gets the second value of selected only when the pair's first value equals that
        // entry's id. For selected ("b", "note"), row "b" gets "note" and every other row gets
        // null.
        history.forEach { entry ->
            val second = selected?.takeIf { it.first == entry.id }?.second
            // Keyed on onSelect and entry, so each row gets the same click lambda instance across
            // recompositions until either key changes.
            val onClick = remember(onSelect, entry) { { onSelect(entry) } }
            HistoryRow(entry, second, renderDiffViewer, now, onClick)
        }
    }
}

// Stat tile and text action used by the download scene.

// Rounded tile with an icon, a value and a label stacked in a centered column.
@Composable
private fun Stat(vector: ImageVector, value: String, label: String, modifier: Modifier = Modifier) {
    // The tile is clipped and filled before the vertical padding, so the elevated background
    // covers the padding.
    val colors = DesktopThemeColors.getColors()
    Column(
        modifier = modifier.clip(RoundedCornerShape(AppShapes.Shapes.cornerRadius()))
            .background(colors.elevated)
            .padding(vertical = Dimens.Spacing.tilePadding()),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The icon has a null content description; the value and label texts carry the meaning.
        Icon(vector, null, Modifier.size(16.dp), tint = colors.resolvedAccentSolid)
        Text(value, color = colors.textPrimary, style = AppTypography.Typography.valueStyle())
        Text(label, color = colors.textTertiary, style = AppTypography.Typography.labelStyle())
    }
}

// Accent-colored text that runs onClick when pressed.
@Composable
private fun TextAction(text: String, onClick: () -> Unit) {
    val colors = DesktopThemeColors.getColors()
    // onPress comes before padding, so the horizontal padding is part of the pressable area around
    // the label.
    Box(
        modifier = Modifier.onPress(onClick).padding(horizontal = Dimens.Spacing.actionPadding()), contentAlignment = Alignment.TopStart
    ) { Text(text, color = colors.resolvedAccentSolid, style = AppTypography.Typography.labelStyle()) }
}

/**
 * One line per track: the title, then an 8 dp status dot whose color and accessible description
 * both come from the track state. WAITING titles use the tertiary text color, and all other states
 * use the secondary color.
 */
@Composable
private fun BatchTrackRow(track: BatchTrack) {
    val c = DesktopThemeColors.getColors()
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.gap),
    ) {
        Text(
            track.title,
            Modifier.weight(1f),
            color = if (track.state == BatchTrack.TrackState.WAITING) c.textTertiary else c.textSecondary,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = AppTypography.Typography.bodySmall,
        )
        // Both when expressions cover all four states without an else branch. A state added to
        // TrackState would stop these from compiling until it gets a color and a label.
        val dotColor = when (track.state) {
            BatchTrack.TrackState.DONE -> accentColor
            BatchTrack.TrackState.FAILED -> failedColor
            BatchTrack.TrackState.DOWNLOADING -> c.accentSolid
            BatchTrack.TrackState.WAITING -> c.focused
        }
        val statusText = when (track.state) {
            BatchTrack.TrackState.DONE -> "Done"
            BatchTrack.TrackState.FAILED -> "Failed"
            BatchTrack.TrackState.DOWNLOADING -> "Downloading"
            BatchTrack.TrackState.WAITING -> "Queued"
        }
        // Besides color, the dot carries statusText as its semantics content description, so a
        // screen reader announces the state.
        Box(
            Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(dotColor)
                .semantics { contentDescription = statusText }
        )
    }
}


/**
 * The icon and tint are chosen by isPlaying: PlayCircle in the accent color when true, PauseCircle
 * in the tertiary color when false. Pressing the 18 dp icon runs onClick.
 */
@Composable
private fun UpNextPlayPauseIcon(
    isPlaying: Boolean,
    c: DesktopColors,
    onClick: () -> Unit,
    contentDescription: String,
) {
    val icon = if (isPlaying) Icons.Filled.PlayCircle else Icons.Filled.PauseCircle
    val color = if (isPlaying) c.accentSolid else c.textTertiary
    Icon(
        icon,
        contentDescription = contentDescription,
        Modifier.size(18.dp).onPress(onClick),
        color,
    )
}

/**
 * Serves as the default onPauseResume for UpNextRow.
 */
private fun noOp() {}

/** Queue every track from [entry] that's still missing. Returns an error
 *  notice when everything is already downloaded, else null. */
private fun queueMissingTracks(
    entry: DownloadHistory.Entry,
    existing: Set<String>,
    onQueue: (List<Track>, String) -> Unit,
): Pair<String, String>? {
    // Tracks whose keys are in existing are left out. If nothing is left, the result pairs the
    // entry id with a message, the same shape as the notice pair that HistorySection accepts.
    // onQueue runs only when at least one track remains, and then the result is null.
    val missing = entry.retryTracksExcluding(existing)
    if (missing.isEmpty()) {
        return entry.id to "Every track in ${entry.title} is already on this computer."
    }
    onQueue(missing, entry.title)
    return null
}

/**
 * Queued batch row: cover tile, title and track count, a pause/resume
 * action and a remove action.
 */
@Composable
private fun UpNextRow(
    batch: QueuedBatch,
    coverSlot: @Composable (coverArtId: String?, modifier: Modifier) -> Unit,
    isPaused: Boolean = false,
    onPauseResume: () -> Unit = ::noOp,
    onRemove: () -> Unit,
) {
    // The row uses DesktopThemeColors, and its spacing and corner values come from Dimens.spacing
    // and AppShapes.shapes.
    val colors = DesktopThemeColors.getColors()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppShapes.shapes.rowCornerRadius()))
            .background(colors.elevated)
            .padding(Dimens.spacing.rowPadding()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.spacing.itemGap()),
    ) {
        // The cover is 40 dp, smaller than the 56 dp cover on the active card. The focused color
        // shows where coverSlot draws nothing.
        Box(
            modifier = Modifier
                .size(40.dp)
                .drawWithDefaultContent()
                .clip(RoundedCornerShape(AppShapes.shapes.thumbnailCornerRadius()))
                .background(colors.focused),
        ) {
            coverSlot(batch.coverArtId, Modifier.fillMaxSize())
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = batch.title,
                color = colors.textPrimary,
                style = AppTypography.typography.title(),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Picks the singular form for exactly one track; every other count, including 0, uses
            // the plural form, as in "0 tracks".
            Text(
                text = if (batch.trackCount == 1) "1 track" else "${batch.trackCount} tracks",
                color = colors.textSecondary,
                style = AppTypography.typography.caption(),
            )
        }
        // The label names the batch and is used both as the tooltip text and as the icon's content
        // description. While isPaused, the icon shows PlayArrow and the label says "Resume".
        val pauseLabel = if (isPaused) "Resume ${batch.title}" else "Pause ${batch.title}"
        Tooltip(pauseLabel) {
            Icon(
                imageVector = if (isPaused) Icons.Filled.PlayArrow else Icons.Filled.Pause,
                contentDescription = pauseLabel,
                modifier = Modifier.size(18.dp).onPress(onPauseResume),
                tint = colors.textSecondary,
            )
        }
        // The remove icon has no tooltip; its content description still names the batch.
        Icon(
            imageVector = Icons.Filled.Cancel,
            contentDescription = "Remove ${batch.title} from queue",
            modifier = Modifier.size(18.dp).onPress(onRemove),
            tint = colors.textTertiary,
        )
    }
}

/**
 * Shows one finished download: cover, title, outcome line, optional failure text, relative finish
 * time, and the optional tag passed in by HistorySection. A retry icon appears on the right when
 * the entry has tracks to retry.
 */
@Composable
private fun HistoryRow(
    entry: DownloadHistory.Entry,
    tag: String?,
    coverArt: @Composable (String?, Modifier) -> Unit,
    nowMs: Long,
    onRetry: () -> Unit,
) {
    // Colors are read from AppTheme.colors here, while the other row helpers use
    // DesktopThemeColors.
    val colors = AppTheme.colors

    // Top alignment keeps the cover and retry icon level with the title when the optional failure
    // and tag lines make the column taller.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppShapes.card))
            .background(colors.elevated)
            .padding(Dimens.contentPadding),
        horizontalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .drawWithDefaultContent()
                .clip(RoundedCornerShape(AppShapes.small))
                .background(colors.focused),
        ) {
            coverArt(entry.coverArtId, Modifier.fillMaxSize())
        }

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = entry.title,
                color = colors.textPrimary,
                style = AppTypography.body,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Icon(
                    imageVector = Icons.Filled.ArrowCircleDown,
                    contentDescription = null,
                    tint = colors.textSecondary,
                    modifier = Modifier.size(11.dp),
                )
                Text(
                    text = "Download",
                    color = colors.textSecondary,
                    style = AppTypography.caption,
                )
                Text(
                    text = "·",
                    color = colors.textTertiary,
                    style = AppTypography.caption,
                )
                // The status text comes from the entry, and its color comes from the outcome. The
                // when covers all three outcomes without an else, so a new outcome must be given a
                // color here.
                Text(
                    text = entry.describeStatus,
                    color = when (entry.outcome) {
                        DownloadHistory.Outcome.COMPLETED -> accentColor
                        DownloadHistory.Outcome.FAILED -> failedColor
                        DownloadHistory.Outcome.CANCELED -> colors.textTertiary
                    },
                    style = AppTypography.caption,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }

            // Shown only when the entry recorded a failure message, in the same warning color as
            // failed outcomes.
            entry.lastFailure?.let {
                Text(
                    text = it,
                    color = failedColor,
                    style = AppTypography.caption,
                )
            }

            // The entry's finish time is formatted relative to the shared nowMs from
            // HistorySection, so every row uses the same reference time.
            Text(
                text = SizeFormatter.formatTimeAgo(entry.finishedAtMs, nowMs),
                color = colors.textTertiary,
                style = AppTypography.caption,
            )

            // The tag is the notice text from activeUpdate. It is non-null only for the entry
            // whose id matched, and is shown in the accent color.
            tag?.let {
                Text(
                    text = it,
                    color = colors.resolvedAccentSolid,
                    style = AppTypography.caption,
                )
            }
        }

        // The retry icon is shown only when hasRetryTracks is true. Pressing it calls onRetry,
        // which is the remembered click lambda that HistorySection built for this entry.
        if (entry.hasRetryTracks) {
            Icon(
                imageVector = Icons.Filled.Refresh,
                contentDescription = "Retry ${entry.title}",
                tint = colors.resolvedAccentSolid,
                modifier = Modifier
                    .size(16.dp)
                    .onPress(onClick = onRetry),
            )
        }
    }
}
