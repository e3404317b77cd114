/*
 * Runs the summary-building block with the tracker added to its coroutine context, so code inside
 * can read it there.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.ProgressTracker
import kotlinx.coroutines.withContext

class ProgressWithContext(
    private val tracker: ProgressTracker,
    private val block: suspend () -> YearInReviewSummary,
) {
    suspend operator fun invoke(): YearInReviewSummary = withContext(tracker) { block() }
}
