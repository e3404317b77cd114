package app.renlevo.desktop

import app.renlevo.android.model.ExclusionRule

/** Synthetic bridge that adds an exclusion rule. */
class TrackUpdateLambda(
    private val owner: DesktopViewModel,
    private val rule: ExclusionRule,
) {
    suspend fun runSuspend(scope: kotlinx.coroutines.CoroutineScope) {
        // Adds the rule without a yearly window, unlike TrackPairUpdateLambda.
        owner.excludedTracks().addExclusion(rule)
    }
}
