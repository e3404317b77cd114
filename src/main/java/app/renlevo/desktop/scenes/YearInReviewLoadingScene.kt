/*
 * Loads a year-in-review summary and shows it, with a dimmed wait sheet in the meantime. The
 * suspend loader runs inside a LaunchedEffect keyed on the attempt counter. Its guarded result
 * goes into loadState. A Loaded state swaps in the real sheet, while any other state stays on the
 * wait sheet. That sheet's retry callback bumps the counter, which restarts the effect and builds
 * a new progress tracker.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.LoadGuard
import app.renlevo.android.model.LoadState
import app.renlevo.android.model.ProgressTracker
import app.renlevo.desktop.RenleVoDesktopTheme
import app.renlevo.desktop.DesktopThemeColors
import java.nio.file.Path

internal val CompactBreakpoint = 600.dp
private val ExpandedBreakpoint = 900.dp
private val SheetMaxWidth = 520.dp
private val SheetMaxWidthExpanded = 760.dp
private val SheetVerticalMargin = 48.dp
private val SheetPadding = 24.dp

@Composable
fun YearInReviewLoadingScene(
    loadSummary: suspend () -> YearInReviewSummary,
    onClose: () -> Unit,
    renderSlide: (@Composable (String, Modifier) -> Unit)? = null,
    onPath: ((Path) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The retry counter keys both the tracker and the load effect, so each increment starts a
    // fresh load; 0 is the first attempt.
    var attempt by remember { mutableStateOf(0) }
    var loadState by remember { mutableStateOf<LoadState<YearInReviewSummary>>(LoadState.Loading) }
    // A fresh tracker for every load attempt.
    val progress = remember(attempt) { ProgressTracker() }

    LaunchedEffect(attempt) {
        // Resetting to Loading first means a retry after a failed load shows the loading wait
        // sheet again rather than the previous result.
        loadState = LoadState.Loading
        loadState = LoadGuard.loadGuarded({ it.hasNoData }) { loadSummary() }
    }

    // Copying to a local val lets the smart cast to Loaded work, since a delegated var cannot be
    // smart-cast.
    val currentState = loadState
    if (currentState is LoadState.Loaded) {
        YearInReviewSheet(currentState.value, onClose, renderSlide, onPath, modifier)
        // The early return keeps the wait sheet and its theme out of composition once the summary
        // is loaded.
        return
    }

    RenleVoDesktopTheme(true) {
        YearInReviewWaitSheet(currentState, progress, { attempt++ }, onClose, modifier)
    }
}

@Composable
private fun YearInReviewWaitSheet(
    state: LoadState<YearInReviewSummary>,
    progress: ProgressTracker,
    onRetry: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier,
) {
    val colors = DesktopThemeColors.colors
    val focusRequester = remember { FocusRequester() }

    // Take focus so that Escape reaches the key handler below.
    LaunchedEffect(Unit) {
        // runCatching keeps a focus request that throws from failing the effect.
        runCatching { focusRequester.requestFocus() }
    }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f))
            .focusRequester(focusRequester)
            .focusable()
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                    onClose()
                    // Returning true consumes Escape so it goes no further; any other key passes
                    // through.
                    true
                } else {
                    false
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        renderWaitSheet(state, progress, onClose, onRetry, Modifier)
    }
}
