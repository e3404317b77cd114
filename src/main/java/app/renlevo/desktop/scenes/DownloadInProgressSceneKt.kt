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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowCircleDown
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppDimens
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.artworkFrame
import app.renlevo.desktop.data.BatchProgress
import app.renlevo.desktop.data.DownloadHistory
import app.renlevo.desktop.data.QueueItem
import app.renlevo.desktop.onPress

private val accentColor: Color = Color(0xFF34C759)

/**
 * Used for the batch error message.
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
    upNext: List<QueueItem>,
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
    val colors = AppTheme.getColors()
    // Hoisted here, rather than created inside the Column, so ScrollbarOverlay can follow the same
    // outer scroll position.
    val scrollState = rememberScrollState()
    var stopDialogVisible by remember { mutableStateOf(false) }
    // Remembered without a key, so the expanded state is kept across recompositions even when a
    // different batch is shown.
    var tracksExpanded by remember { mutableStateOf(false) }
    // Id and title of a history entry the user tried to re-download while it was already queued.
    // HistorySection receives it so it can show a notice instead of queueing the entry again.
    var activeUpdate by remember { mutableStateOf<Pair<String, String>?>(null) }
    Box(
        modifier = modifier.fillMaxSize().background(colors.canvas)
    ) {
        // Bottom padding is larger than the other sides, leaving space below the last section when
        // scrolled to the end.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(scrollState).padding(
                start = AppDimens.spacingSmall,
                top = AppDimens.spacingSmall,
                end = AppDimens.spacingSmall,
                bottom = AppDimens.spacingLarge
            ),
            verticalArrangement = Arrangement.spacedBy(AppDimens.spacingSmall)
        ) {
            // The label is prefixed with "‹" and pressing it calls onOpenTrack. The title defaults
            // to "Settings".
            Text(
                text = "\u2039 $title",
                color = colors.resolvedAccentSolid,
                style = AppTypography.titleSmall(),
                modifier = Modifier.clip(RoundedCornerShape(AppShapes.small())).onPress(onOpenTrack)
                    .padding(horizontal = AppDimens.spacingXSmall, vertical = 4.dp)
            )
            // There are three states. With no batch and no history, only the placeholder shows.
            // With history but no batch, a "No active downloads" line and the history show. With a
            // batch, the stats, batch card, queue and history show.
            if (batch == null && history.isEmpty()) {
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
                // The same handler is repeated in the active-batch branch below. Keep the two in
                // step so history behaves the same with or without a running batch.
                HistorySection(history, activeUpdate, coverArt, onClearHistory) { entry ->
                    // Entries that are already queued only get a notice instead of being queued again.
                    if (queuedIds.contains(entry.id)) {
                        activeUpdate = entry.id to entry.title
                    } else {
                        onSelectionChanged(entry.tracks, entry.title)
                    }
                }
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AppDimens.statSpacing)
                ) {
                    // Each card gets weight 1f, so the three stat cards split the row width
                    // equally.
                    StatCard(Icons.Filled.Speed, formatSpeed(rate), "speed", Modifier.weight(1f))
                    StatCard(Icons.Filled.Bolt, streams.toString(), "streams", Modifier.weight(1f))
                    StatCard(Icons.Filled.Inbox, queued.toString(), "in queue", Modifier.weight(1f))
                }
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(AppShapes.cardRadius()))
                        .background(colors.surface).padding(AppDimens.cardPadding),
                    horizontalArrangement = Arrangement.spacedBy(AppDimens.cardPadding)
                ) {
                    Box(
                        modifier = Modifier.size(56.dp).artworkFrame()
                            .clip(RoundedCornerShape(AppShapes.coverRadius())).background(colors.surfaceVariant)
                    ) {
                        coverArt(batch.coverArt, Modifier.fillMaxSize())
                    }
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = batch.title,
                                modifier = Modifier.weight(1f),
                                color = colors.textPrimary,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = AppTypography.cardTitle()
                            )
                            // Pause/Resume and Stop are offered only while the batch is
                            // unfinished. A finished batch shows no controls.
                            if (!batch.isFinished) {
                                ActionChip(if (paused) "Resume" else "Pause", onTogglePause)
                                // Stop does not call onStop directly. It opens the confirmation
                                // dialog below.
                                ActionChip("Stop") { stopDialogVisible = true }
                            }
                        }
                        // The failed count is appended only when it is above zero. For example, 7
                        // done, 10 total and 2 failed reads "7 of 10 tracks · 2 failed", while 0
                        // failed reads just "7 of 10 tracks".
                        Text(
                            text = "${batch.doneTracks} of ${batch.totalTracks} tracks" +
                                (if (batch.failedTracks > 0) " \u00b7 ${batch.failedTracks} failed" else ""),
                            color = colors.textSecondary,
                            style = AppTypography.bodySmall()
                        )
                        Box(
                            modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp))
                                .background(colors.surfaceVariant)
                        ) {
                            // fillMaxWidth takes a fraction of the track width, so progress is
                            // clamped to 0..1. For example, 0.35 fills 35% of the bar, and any
                            // value above 1 still fills exactly the full width.
                            Box(
                                modifier = Modifier.fillMaxWidth(batch.progress.toFloat().coerceIn(0.0f, 1.0f))
                                    .height(4.dp).clip(RoundedCornerShape(2.dp)).background(colors.accent)
                            )
                        }
                        // The current track line only shows for an unfinished batch. The error
                        // line below shows whether or not the batch has finished.
                        if (!batch.isFinished) {
                            batch.currentTrack?.let { track ->
                                Text(
                                    text = "Downloading: $track",
                                    color = colors.textTertiary,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    style = AppTypography.bodySmall()
                                )
                            }
                        }
                        batch.errorMessage?.let { error ->
                            Text(
                                text = error,
                                color = failedColor,
                                style = AppTypography.bodySmall()
                            )
                        }
                        // The expand toggle appears only when the batch carries a per-track list.
                        if (batch.tracks.isNotEmpty()) {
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
                                Column(
                                    modifier = Modifier.padding(top = 2.dp),
                                    verticalArrangement = Arrangement.spacedBy(6.dp)
                                ) {
                                    batch.tracks.forEach { track ->
                                        TrackProgressRow(track)
                                    }
                                }
                            }
                        }
                    }
                }
                if (upNext.isNotEmpty()) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(AppDimens.spacingXSmall)
                    ) {
                        Text(
                            text = "Up next",
                            color = colors.textTertiary,
                            style = AppTypography.bodySmall()
                        )
                        // This list scrolls inside the outer vertically scrolled column. A
                        // same-direction scrollable needs a bounded maximum height, or Compose
                        // throws on infinite constraints. heightIn(max) provides that bound and
                        // caps the list at LIST_MAX_HEIGHT.
                        Column(
                            modifier = Modifier.heightIn(max = LIST_MAX_HEIGHT).verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(AppDimens.spacingXSmall)
                        ) {
                            // Selection is looked up by item id. The update and retry callbacks
                            // capture that same id per row.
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
                if (history.isNotEmpty()) {
                    HistorySection(history, activeUpdate, coverArt, onClearHistory) { entry ->
                        // Entries that are already queued only get a notice instead of being queued again.
                        if (queuedIds.contains(entry.id)) {
                            activeUpdate = entry.id to entry.title
                        } else {
                            onSelectionChanged(entry.tracks, entry.title)
                        }
                    }
                }
            }
        }
        // Declared after the Column in the same Box, so it draws on top of the content. It tracks
        // only the outer scroll, not the "Up next" list.
        ScrollbarOverlay(scrollState)
        // Drawn last in the Box so the dialog overlays everything else.
        if (stopDialogVisible) {
            ConfirmDialog(
                "Stop this download?",
                "Tracks already downloaded stay on your computer. Anything still waiting is removed from the queue.",
                "Stop Downloading",
                {
                    // onStop runs only on confirmation. Dismissing just hides the dialog.
                    onStop()
                    stopDialogVisible = false
                },
                { stopDialogVisible = false }
            )
        }
    }
}
