/*
 * Renders a track's quality badge and decides what tapping it does. The badge text comes from
 * QualityLabels, built from the label, the local and cached flags and the shared config, then
 * adjusted for offline state from blocking or the unreachable flow. If the chip is interactive and
 * the local quality state has a handler, tapping the badge opens QualityMenu and clicking the
 * wrapper cycles the label style. Otherwise an optional dismiss action runs on tap, and a tooltip
 * explains it.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import app.renlevo.android.api.Blocking
import app.renlevo.android.api.ReachabilityMonitor
import app.renlevo.android.model.QualityLabels
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.TooltipConditional

// A quality chip: shows the resolved quality badge and, when interactive,
// either opens the quality menu or runs the shared tap action.
@Composable
fun QualityChip(
    label: String,
    isPlaying: Boolean,
    isCached: Boolean = false,
    isLocal: Boolean = false,
    interactive: Boolean = false
) {
    val colors = DesktopThemeColors.getColors()
    val options = LocalTrackQualityState.current
    val isBlocked = Blocking.isBlocked()
    // collectAsState recomposes the chip whenever the unreachable flow emits.
    val reachabilityIsOffline by ReachabilityMonitor.getUnreachableFlow().collectAsState()
    val isOffline = QualityLabels.either(isBlocked, reachabilityIsOffline)
    // The cached argument is isCached || isLocal, so a local file is always treated as cached.
    val effectiveLabelText = QualityLabels.offlineBadge(
        QualityLabels.badgeFor(
            label,
            isLocal,
            isCached || isLocal,
            options.config
        ),
        isOffline,
        options.config
    )
    // Precedence: a live transcode wins over a local file, which wins over the playing state.
    val labelColor = if (effectiveLabelText.isLiveTranscode) colors.destructive
        else if (effectiveLabelText.kind == QualityLabels.BadgeKind.LOCAL_FILE) colors.textSecondary
        else if (isPlaying) colors.getResolvedAccentSolid() else colors.textTertiary

    val tapHandler = options.handler?.takeIf { interactive }
    var showMenu by remember { mutableStateOf(false) }
    // The shared tap action only applies when no menu handler is available.
    val tapDismiss = options.onDismiss?.takeIf { interactive && tapHandler == null }
    val onLabelTap = if (tapHandler != null) remember { { showMenu = true } } else tapDismiss

    val badgeContent: @Composable () -> Unit = {
        QualityBadge(effectiveLabelText, colors, labelColor, onLabelTap)
    }

    if (tapHandler != null) {
        val labelStyle = options.config.labelStyle
        MouseClickable(
            onClick = remember(labelStyle, options) {
                {
                    showMenu = false
                    options.cycleStyle(labelStyle)
                }
            }
        ) {
            badgeContent()
            QualityMenu(tapHandler, expanded = showMenu, onDismiss = { showMenu = false })
        }
    } else {
        TooltipConditional(
            if (tapDismiss != null) "Switches between the detailed and the simple badge." else null
        ) {
            badgeContent()
        }
    }
}
