/*
 * Builds the composable slides of a year-in-review sequence and the scene shown while its data
 * loads. TotalsSlide and ClosingSlide each pass a vertical gradient brush and their content to
 * SlideCard. StatBlock renders its label through OneLineShrinkingText, so a long label shrinks
 * instead of wrapping, while the value keeps a fixed style.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

import app.renlevo.android.model.LoadState
import app.renlevo.android.model.ProgressTracker
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.system.DesktopTextScaleReset

@Composable
internal fun TotalsSlide(summary: YearInReviewSummary) {
    val colors = DesktopThemeColors.getColors()
    // The gradient runs from a fixed dark tone at the top to the theme accent at 70% opacity at
    // the bottom.
    SlideCard(
        brush = Brush.verticalGradient(
            listOf(
                androidx.compose.ui.graphics.Color(0xFF1A1A2E),
                colors.accentStart.copy(alpha = 0.7f),
            ),
        ),
    ) {
        TotalsSlideContent(summary)
    }
}

@Composable
internal fun StatBlock(label: String, value: String) {
    Column(
        modifier = Modifier.padding(vertical = Dimens.spacing.vertical()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The label stays full white, and the value below it is dimmed to 75% alpha.
        OneLineShrinkingText(label, TextStyles.label(), Color.White)
        Text(
            text = value,
            color = Color.White.copy(alpha = 0.75f),
            style = TextStyles.value(),
        )
    }
}

@Composable
internal fun ClosingSlide() {
    val colors = DesktopThemeColors.getColors()
    // startY at infinity and endY at 0 reverse the usual direction, so black sits at the bottom
    // and the accent, at 65% opacity, sits at the top.
    SlideCard(
        brush = Brush.verticalGradient(
            listOf(Color.Black, colors.accentSolid.copy(alpha = 0.65f)),
            startY = Float.POSITIVE_INFINITY,
            endY = 0f,
        ),
        content = YearInReviewSharePane.content,
    )
}

/**
 * One-line text that scales down to fit the available width.
 * Never wraps: `softWrap = false`, `maxLines = 1` + `TextAutoSize.StepBased` picks the
 * largest step that keeps the full string on a single row.
 */
@Composable
fun OneLineShrinkingText(
    text: String,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // The size steps by 1sp between 40% of the style's size and its full size, so a 20sp style can
    // shrink to 8sp at most.
    BasicText(
        text = text,
        modifier = modifier,
        style = style.copy(color = color),
        softWrap = false,
        maxLines = 1,
        autoSize = TextAutoSize.StepBased(
            minFontSize = style.fontSize * 0.4f,
            maxFontSize = style.fontSize,
            stepSize = 1.sp,
        ),
    )
}

@Composable
private fun YearInReviewLoadingScene(
    loadState: LoadState<YearInReviewSummary>,
    tracker: ProgressTracker,
    onClose: () -> Unit,
    modifier: Modifier,
) {
    // The retry callback increments this counter, and remember keeps its value across
    // recompositions.
    var loadingTickCounter by remember { mutableStateOf(0) }
    DesktopTextScaleReset {
        // Retry bumps the counter; the callback is remembered so it keeps one identity.
        val onRetry: () -> Unit = remember { { loadingTickCounter++ } }
        // The load state and tracker pass to the wait sheet unchanged, and retry and close pass as
        // callbacks.
        renderWaitSheet(
            loadState = loadState,
            progress = tracker,
            onRetry = onRetry,
            onClose = onClose,
            modifier = modifier,
        )
    }
}
