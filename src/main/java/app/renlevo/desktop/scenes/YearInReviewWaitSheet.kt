/*
 * Shows a centred, fixed-size sheet for the Year in Review recap while it loads, when there is no
 * history, or when loading fails. It also holds small helpers around Compose `MutableState` and
 * the recap sheet. The sheet's size is clamped against the space its parent offers, and the
 * `LoadState` picks which content fills it. The `index` and `path` properties read and write
 * `value` directly, and `moveUp`/`moveDown` build on `index`.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.renlevo.android.model.LoadState
import app.renlevo.android.model.ProgressTracker
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.LocalDesktopColors
import app.renlevo.desktop.system.DesktopTextScaleReset

import java.nio.file.Path

// The wait sheet takes the recap sheet's sizes (YearInReviewSheetContent.kt), its minimum width CompactBreakpoint.
private val MediumBreakpoint = 720.dp
/**
 * Used as the preferred height, where `MediumBreakpoint` is the preferred width.
 */
private val LargeBreakpoint = 860.dp
/**
 * Used as the minimum height, capped by the available height.
 */
private val WideBreakpoint = 560.dp
/**
 * Kept free on each side, so it is subtracted twice from each dimension.
 */
private val LargePadding = 24.dp

/**
 * Receives the load state, progress tracker and callbacks from its caller and builds no state of
 * its own.
 */
@Composable
internal fun renderWaitSheet(
    loadState: LoadState<*>,
    progress: ProgressTracker,
    onClose: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier,
) {
    val colors = LocalDesktopColors.current
    BoxWithConstraints(modifier) {
        // Preferred size, shrunk to fit the available space minus padding, but never below the minimum size
        val width = MediumBreakpoint.coerceAtMost((maxWidth - LargePadding * 2).coerceAtLeast(0.dp)).coerceAtLeast(CompactBreakpoint.coerceAtMost(maxWidth))
        // Example: a maxHeight of 700 dp gives 652 dp. A maxHeight of 500 dp gives 452 dp, which
        // is raised to 500 dp, so the sheet then fills the full height and the padding is dropped.
        val height = LargeBreakpoint.coerceAtMost((maxHeight - LargePadding * 2).coerceAtLeast(0.dp)).coerceAtLeast(WideBreakpoint.coerceAtMost(maxHeight))
        Column(
            modifier = Modifier.size(width, height).clip(RoundedCornerShape(AppShapes.medium)).background(colors.chrome).padding(Dimens.Spacing.large),
            verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.medium, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Any state other than `Loading` or `Empty` takes the last branch, which shows a fetch
            // error with Retry and Close.
            when (loadState) {
                LoadState.Loading -> {
                    CircularProgressIndicator(color = colors.accentSolid)
                    Text("Loading…", color = colors.textSecondary, style = AppTypography.body)
                    // The bar gets the shared tracker and a 150×3 dp rounded modifier.
                    ResolveProgressBar(progress, colors.accentSolid, Modifier.size(150.dp, 3.dp).clip(RoundedCornerShape(AppShapes.medium)))
                }
                LoadState.Empty -> {
                    Text("Year in Review needs some listening history to build the recap. Play a few tracks, or connect Last.fm, then try again.", color = colors.textSecondary, textAlign = TextAlign.Center, style = AppTypography.body)
                    yearInReviewWaitButton("Close", colors.focused, colors.textPrimary, onClose)
                }
                else -> {
                    Text("Couldn't fetch song details from your server. Check that it's reachable, then try again.", color = colors.textSecondary, textAlign = TextAlign.Center, style = AppTypography.body)
                    Row(horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.small), verticalAlignment = Alignment.Top) {
                        yearInReviewWaitButton("Retry", colors.accentSolid, colors.onAccent, onRetry)
                        yearInReviewWaitButton("Close", colors.focused, colors.textPrimary, onClose)
                    }
                }
            }
        }
    }
}

@Composable
private fun YearInReviewScene(summary: YearInReviewSummary, onClose: () -> Unit, loadAlbumImage: @Composable (String, Modifier) -> Unit, onShareCard: (Path) -> Unit = {}, modifier: Modifier = Modifier) {
    // Passes every argument through to `YearInReviewSheet` unchanged.
    DesktopTextScaleReset {
        YearInReviewSheet(summary, onClose, loadAlbumImage, onShareCard, modifier)
    }
}

/**
 * Reads and writes the state's `value`, so Compose readers of it recompose on change.
 */
internal var MutableState<Int>.index: Int
    get() = value
    set(value) {
        this.value = value
    }

/**
 * Works the same way as `index`, but for a nullable path.
 */
internal var MutableState<Path?>.path: Path?
    get() = value
    set(value) {
        this.value = value
    }

/**
 * Applies no bounds: from 0 it yields -1.
 */
internal fun MutableState<Int>.moveUp() {
    index -= 1
}

/**
 * Applies no upper bound.
 */
internal fun MutableState<Int>.moveDown() {
    index += 1
}

/**
 * Forwards the path to the callback with no checks.
 */
internal fun open(onShareCard: (Path) -> Unit, path: Path) {
    onShareCard(path)
}
