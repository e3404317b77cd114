package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.android.api.stats.ServerPlayStats
import app.renlevo.android.api.stats.StatsSource
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens

// Listening stats screen for when only the server's play counts are available:
// the title, the server statistics or a status message for the source state,
// and a hint about connecting Last.fm.
@Composable
fun ServerOnlyListeningStatsScene(
    source: StatsSource,
    serverStats: ServerPlayStats?,
    modifier: Modifier = Modifier,
) {
    val colors = DesktopThemeColors.current
    val scrollState = rememberScrollState()
    Box(modifier = modifier.fillMaxSize().background(colors.canvas), contentAlignment = Alignment.TopStart) {
        // Padding comes after verticalScroll, so it is part of the scrolled content and the bottom
        // gap shows only at the end of the scroll.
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
            // Width is capped at MaxContentWidth and centred; narrower windows use whatever width
            // the padding leaves.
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
                when (source) {
                    // With SERVER_STATS but null stats, nothing is drawn here, so only the title
                    // and the Last.fm hint show.
                    StatsSource.SERVER_STATS -> if (serverStats != null) ServerPlayStatsSection(serverStats)
                    // This scene has no Last.fm view, so LAST_FM gets the same loader as
                    // SERVER_LOADING.
                    StatsSource.SERVER_LOADING, StatsSource.LAST_FM -> CenteredLoader()
                    StatsSource.SERVER_OFFLINE -> StatusBlock(
                        title = "Offline Mode",
                        body = "Listening Stats are counted by your server, so they need a " +
                            "connection. Turn off Offline Mode to see them.",
                        icon = Icons.Filled.WifiOff,
                    )
                    StatsSource.SERVER_EMPTY -> StatusBlock(
                        title = "Nothing played yet",
                        body = "Your server has no play counts for your account yet. " +
                            "Play some music and check back.",
                        icon = Icons.Filled.BarChart,
                    )
                }
                // The hint shows in every source state, below the stats or status block.
                Text(
                    text = "Connect Last.fm in Settings to add the listening clock, the heatmap and the period switch.",
                    color = colors.textSecondary,
                    style = AppTypography.hint,
                )
            }
        }
        // The scrollbar is a sibling of the scrolling Column inside the Box, so it overlays the
        // content and does not scroll away. It reads the same scrollState.
        AutoHideScrollbar(state = scrollState)
    }
}

private val MaxContentWidth = 860.dp
