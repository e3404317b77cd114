package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.DesktopThemeColors

@Composable
internal fun YearInReviewSheet(
    summary: YearInReviewSummary,
    onClose: () -> Unit,
    cardRenderer: (@Composable (String, Modifier) -> Unit)?,
    onExport: ((java.nio.file.Path) -> Unit)?,
    modifier: Modifier,
) {
    val colors = DesktopThemeColors.current
    val slideIndex = remember { mutableStateOf(0) }
    // Keyed on the year, so a new summary clears the previous export path; slideIndex has no key
    // and keeps its position.
    val pathState = remember(summary.year) { androidx.compose.runtime.mutableStateOf<java.nio.file.Path?>(null) }
    val start = colors.resolvedAccentStart
    val end = colors.resolvedAccentEnd

    // Only build the export image when an export callback is provided.
    androidx.compose.runtime.LaunchedEffect(summary.year) {
        if (onExport == null) return@LaunchedEffect
        val p = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            // Any failure creating or writing the temp file leaves the path null instead of
            // throwing.
            runCatching {
                ShareImageWriter.writePng(summary, start, end, java.nio.file.Files.createTempDirectory("renlevo-year-${summary.year}-"))!!
            }.getOrNull()
        }
        // Runs after withContext returns, back on the effect's own dispatcher rather than IO.
        pathState.path = p
    }

    // Request focus on entry so key events reach this overlay.
    val requester = androidx.compose.runtime.remember { androidx.compose.ui.focus.FocusRequester() }
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // A failed focus request is ignored so it cannot crash composition.
        runCatching { requester.requestFocus() }
    }

    // Arrow Left/Right step through the 5 cards; Escape dismisses.
    val keyHandler: (androidx.compose.ui.input.key.KeyEvent) -> Boolean = androidx.compose.runtime.remember(onClose) {
        { event ->
            if (event.type != androidx.compose.ui.input.key.KeyEventType.KeyDown) {
                // Key-up and other events are not consumed.
                false
            } else {
                when (event.key) {
                    androidx.compose.ui.input.key.Key.DirectionLeft -> {
                        // Clamped to 0..4 with no wrap; the key is still consumed at either end.
                        slideIndex.index = (slideIndex.index - 1).coerceAtLeast(0); true
                    }
                    androidx.compose.ui.input.key.Key.DirectionRight -> {
                        slideIndex.index = (slideIndex.index + 1).coerceAtMost(4); true
                    }
                    androidx.compose.ui.input.key.Key.Escape -> { onClose(); true }
                    else -> false
                }
            }
        }
    }

    // Full-screen dimmed overlay.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f))
            .focusRequester(requester)
            .focusable()
            .onPreviewKeyEvent(keyHandler),
        contentAlignment = Alignment.Center,
    ) {
        SheetContent(colors, onClose, slideIndex, summary, cardRenderer, onExport, pathState, this)
    }
}

@Composable
internal fun Hairline() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(DesktopThemeColors.current.focused))
}
