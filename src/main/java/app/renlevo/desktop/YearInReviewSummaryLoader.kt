/*
 * Suspends while AppController loads the year-in-review summary, then returns it unchanged.
 */
package app.renlevo.desktop

import app.renlevo.desktop.scenes.YearInReviewSummary

class YearInReviewSummaryLoader(private val controller: AppController) {
    suspend fun runSuspend(): YearInReviewSummary = controller.loadYearInReviewSummary()
}
