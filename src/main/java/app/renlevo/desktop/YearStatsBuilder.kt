/*
 * Computes year-in-review statistics for the given year from the loaded choice's plays, then
 * copies the result so its fromServer flag matches the choice's origin.
 */
package app.renlevo.desktop

import app.renlevo.android.api.stats.ChoiceLoader
import app.renlevo.desktop.scenes.YearInReviewCalculator
import app.renlevo.desktop.scenes.PlayRecord
import app.renlevo.desktop.scenes.YearInReviewSummary

internal class YearStatsBuilder(
    private val choice: ChoiceLoader.Choice<PlayRecord>,
    private val year: Int,
) {
    suspend fun buildPlayScene(): YearInReviewSummary = YearInReviewCalculator.computeYearStats(choice.plays, year).copy(fromServer = choice.fromServer)
}
