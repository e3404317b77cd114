/*
 * Chooses between two different single-line credit layouts and places only the chosen one at the
 * top-left corner; the other content is never measured or placed.
 */
package app.renlevo.desktop.scenes

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.Constraints

internal object AlbumCreditMeasurePolicy : MultiContentMeasurePolicy {
    // Uses the linked names when they fit the available width, otherwise falls back to the plain text.
    override fun MeasureScope.measure(
        measurables: List<List<Measurable>>,
        constraints: Constraints,
    ): MeasureResult {
        // single() needs each content to emit exactly one root, and each slot here wraps its
        // content in one Row.
        val names = measurables[0].single()
        val plain = measurables[1]
        // An unbounded max width gives the names their natural width: at 240px against a maxWidth
        // of 200, the plain text is used.
        val linkConstraints = constraints.copy(minWidth = 0, maxWidth = Constraints.Infinity)
        val namesPlaceable = names.measure(linkConstraints)
        val measured =
            if (namesPlaceable.width <= constraints.maxWidth) {
                namesPlaceable
            } else {
                // The plain row gets the real max width, which lets its weighted text ellipsize.
                plain.single().measure(constraints.copy(minWidth = 0))
            }
        // Clamping keeps the reported size inside the incoming constraints.
        return layout(
            measured.width.coerceIn(constraints.minWidth, constraints.maxWidth),
            measured.height.coerceIn(constraints.minHeight, constraints.maxHeight),
        ) {
            measured.place(0, 0)
        }
    }
}
