/*
 * Draws the desktop Listening Stats screens in Compose. ListeningStatsScene handles the case with
 * full stats data. When it has no stats it shows one status body, chosen by its offline, loading
 * and error flags. Once stats exist it always draws them, with an error banner, an updating notice
 * and a faded spinner overlay added as needed. ServerOnlyListeningStatsScene picks its body from a
 * StatsSource value instead. Each screen wraps a scrolling column in a Box and passes that
 * column's scroll state to AutoHideScrollbar, so the scrollbar follows the content.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp

import app.renlevo.android.api.stats.ServerPlayStats
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.data.ListeningStats
import androidx.compose.material.icons.filled.BarChart
import app.renlevo.android.api.stats.StatsSource

/**
 * Caps the inner content column of ListeningStatsScene; the server-only screen uses its own
 * narrower MaxContentWidth of 860 dp.
 */
private val maxContentWidth = 980.dp

private val cardSpacing = 300.dp

private val cardInset = 52.dp

private val clockInset = 28.dp

/**
 * Without stats, the checks run in a fixed order: offline, then loading, then error. For example,
 * offline and loading with null stats gives the Offline Mode block. With non-null stats none of
 * these flags hides the data; they only add a banner, a fade or a spinner around it.
 */
@Composable
fun ListeningStatsScene(
    stats: ListeningStats?,
    filter: TimeRange,
    onFilterChange: (TimeRange) -> Unit,
    loading: Boolean,
    errorMessage: String?,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    offline: Boolean = false,
    recentCount: Int = 0,
    showRecentCaption: Boolean = false,
    showUpdating: Boolean = false,
    serverStats: ServerPlayStats? = null,
) {
    val colors = DesktopThemeColors.getColors()
    // The same state drives both the column's verticalScroll and the scrollbar, so the thumb
    // matches the scroll position.
    val state = rememberScrollState()
    Box(
        modifier = modifier.fillMaxSize().background(colors.canvas),
    ) {
        // Fills the whole Box and scrolls. The bottom padding is extraLarge, so the last item sits
        // further from the edge than the other sides.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(state)
                .padding(Dimens.Spacing.large, Dimens.Spacing.large, Dimens.Spacing.large, Dimens.Spacing.extraLarge),
            verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.large),
        ) {
            // The cap applies only on wide windows; on narrower ones the column shrinks and stays
            // centered.
            Column(
                modifier = Modifier.widthIn(max = maxContentWidth).align(Alignment.CenterHorizontally),
                verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.large),
            ) {
                Text(
                    "Listening Stats",
                    color = colors.textPrimary, style = AppTypography.Typography.headline(),
                )
                PeriodSwitcher(filter, onFilterChange)

                when {
                    // The offline message appears only when no stats were loaded before; cached
                    // stats still show while offline.
                    offline && stats == null -> StatusBlock(
                        "Offline Mode",
                        "Listening Stats are counted by your server, so they need a connection. Turn off Offline Mode to see them.",
                        icon = Icons.Filled.WifiOff,
                    )
                    // A spinner replaces the body only on a first load; later loads keep the old
                    // stats and use the overlay.
                    loading && stats == null -> CenteredLoader()
                    errorMessage != null && stats == null -> StatusBlock(
                        "Could not load your history.", errorMessage,
                        actionLabel = "Retry", onAction = onRetry,
                    )
                    else -> {
                        // A failed load that still has prior data to keep showing.
                        if (errorMessage != null) StalePeriodWarning(errorMessage, onRetry)
                        // Shown while the stats are still being updated.
                        if (showUpdating) UpdatingYourStats()
                        // Stats can still be null here when no flag is set; then nothing follows
                        // except the updating notice, if shown.
                        stats?.let { s ->
                            // Prior stats stay on screen while loading, faded back, with a spinner over them.
                            Box {
                                // Fading to 40 percent while loading marks the numbers as old
                                // without moving the layout.
                                Column(
                                    modifier = Modifier.fillMaxWidth().alpha(if (loading) 0.4f else 1f),
                                    verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.large),
                                ) {
                                    // Zero plays gives a status block in place of the clock,
                                    // heatmap and lists. These charts are never drawn for an empty
                                    // period.
                                    if (s.totalPlays == 0) {
                                        // An empty period, not an error.
                                        StatusBlock("No plays in this period", "Play some music and check back.", icon = Icons.Filled.Schedule)
                                    } else {
                                        // Clock column + heatmap side by side.
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.large),
                                            verticalAlignment = Alignment.Top,
                                        ) {
                                            // This column takes its natural width, and the heatmap
                                            // next to it gets whatever width is left.
                                            Column(verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.medium)) {
                                                StatHeader(s)
                                                ListeningClock(s.hourCounts)
                                            }
                                            WeekdayHeatmap(s.weekdayHourCounts, modifier = Modifier.weight(1f))
                                        }
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.large),
                                            verticalAlignment = Alignment.Top,
                                        ) {
                                            // Three lists with equal weight share the row width
                                            // after the two spacings, so each gets one third.
                                            TopList("Top Artists", s.topArtists, Modifier.weight(1f))
                                            TopList("Top Albums", s.topAlbums, Modifier.weight(1f))
                                            TopList("Top Tracks", s.topTracks, Modifier.weight(1f))
                                        }
                                        // The caller controls this caption; recentCount defaults
                                        // to 0 when the caller does not pass it.
                                        if (showRecentCaption) Text(
                                            "Based on your most recent ${NumberFormatter.format(recentCount)} plays.",
                                            color = colors.textTertiary,
                                            style = AppTypography.Typography.caption(),
                                        )
                                    }
                                }
                                // matchParentSize gives the overlay the size of the faded column
                                // without changing the Box size, so the spinner centers over the
                                // data.
                                if (loading) Box(Modifier.matchParentSize(), contentAlignment = Alignment.Center) { Spinner() }
                            }
                        }
                    }
                }

                // Server-reported play stats, when available.
                serverStats?.let { ServerPlayStatsSection(it) }
            }
        }
        // The scrollbar gets this Box's scope and the column's scroll state. It is drawn after the
        // column, so it sits on top.
        AutoHideScrollbar(this, state)
    }
}

/**
 * Centers a spinner across the full width with vertical padding. Both screens use it as the body
 * while nothing is loaded yet.
 */
@Composable
private fun CenteredLoader() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = Dimens.Spacing.verticalPadding),
        contentAlignment = Alignment.Center,
    ) {
        Spinner()
    }
}


// Listening stats screen for when only the server's play counts are available:
// the title, the server statistics or a status message for the source state,
// and a hint about connecting Last.fm.
@Composable
internal fun ServerOnlyListeningStatsScene(
    source: StatsSource,
    serverStats: ServerPlayStats?,
    modifier: Modifier = Modifier,
) {
    val colors = DesktopThemeColors.current
    val scrollState = rememberScrollState()
    // Same canvas-filled Box as the main screen, with content aligned to the top start.
    Box(modifier = modifier.fillMaxSize().background(colors.canvas), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(
                    start = Dimens.Spacing.screen,
                    top = Dimens.Spacing.screen,
                    end = Dimens.Spacing.screen,
                    bottom = Dimens.Spacing.screenBottom,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Uses the file-level MaxContentWidth of 860 dp, a narrower cap than the main screen.
            Column(
                modifier = Modifier
                    .widthIn(max = MaxContentWidth)
                    .align(Alignment.CenterHorizontally),
                verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.screen),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Listening Stats",
                    color = colors.textPrimary,
                    style = AppTypography.h1,
                )
                // The when covers each StatsSource value. SERVER_STATS with null serverStats draws
                // no body, and LAST_FM shows only the loader here.
                when (source) {
                    StatsSource.SERVER_STATS -> if (serverStats != null) ServerPlayStatsSection(serverStats)
                    StatsSource.SERVER_LOADING, StatsSource.LAST_FM -> CenteredLoader()
                    StatsSource.SERVER_OFFLINE -> StatusBlock(
                        title = "Offline Mode",
                        detail = "Listening Stats are counted by your server, so they need a " +
                            "connection. Turn off Offline Mode to see them.",
                        icon = Icons.Filled.WifiOff,
                    )
                    StatsSource.SERVER_EMPTY -> StatusBlock(
                        title = "Nothing played yet",
                        detail = "Your server has no play counts for your account yet. " +
                            "Play some music and check back.",
                        icon = Icons.Filled.BarChart,
                    )
                }
                // This hint appears under every source state, including loading and offline.
                Text(
                    text = "Connect Last.fm in Settings to add the listening clock, the heatmap and the period switch.",
                    color = colors.textSecondary,
                    style = AppTypography.hint,
                )
            }
        }
        // Unlike the main screen, no Box scope is passed here; only the scroll state links the
        // scrollbar to the column.
        AutoHideScrollbar(state = scrollState)
    }
}

/**
 * This top-level property is set up on its own, outside the composable, so the reference earlier
 * in the file still gets its value.
 */
private val MaxContentWidth = 860.dp
