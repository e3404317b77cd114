/*
 * Adapts FirstLineMetrics to a text layout callback by passing each layout result to
 * updateFromLayout.
 */
package app.renlevo.desktop.scenes

import androidx.compose.ui.text.TextLayoutResult

class LayoutListener(
    private val metrics: FirstLineMetrics,
) : (TextLayoutResult) -> Unit {

    override fun invoke(result: TextLayoutResult) {
        metrics.updateFromLayout(result)
    }
}
