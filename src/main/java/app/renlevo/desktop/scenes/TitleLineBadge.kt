package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.FirstBaseline

/**
 * Remembers a per-cell [FirstLineMetrics] tracker for title alignment.
 */
@Composable
internal fun rememberTitleFirstLine(): FirstLineMetrics =
    remember { FirstLineMetrics() }

/**
 * Aligns a row child by its first baseline.
 */
fun alignFirstBaseline(scope: RowScope): Modifier = with(scope) {
    Modifier.alignBy(FirstBaseline)
}

/**
 * Aligns a row child by the baseline that [metrics] reports for the
 * child's measured height.
 */
fun alignTitleFirstLine(scope: RowScope, metrics: FirstLineMetrics): Modifier = with(scope) {
    // This lambda reads snapshot state while measuring, so each publish re-runs alignment. Before
    // the first publish, the child aligns at half its height.
    Modifier.alignBy { measured -> metrics.toBaselineOffset(measured.measuredHeight) }
}
