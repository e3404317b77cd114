package app.renlevo.desktop

import app.renlevo.android.model.ExclusionRule
import app.renlevo.android.model.YearlyWindow

/** Synthetic bridge that adds an exclusion rule limited to a yearly window. */
class TrackPairUpdateLambda(
    private val owner: DesktopViewModel,
    private val rule: ExclusionRule,
    private val window: YearlyWindow,
) {
    suspend fun runSuspend(scope: kotlinx.coroutines.CoroutineScope) {
        // Rule and window are passed together; the unscoped variant is addExclusion in
        // TrackUpdateLambda.
        owner.excludedTracks().addScopedExclusion(rule, window)
    }
}
