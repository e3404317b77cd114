package app.renlevo.android.model

/**
 * Resolves what a new-releases view shows: releases when there are any,
 * otherwise nothing-in-window once the check has finished, else checking.
 * [isChecking] does not affect the result.
 */
object ReleaseStateResolver {
    enum class ReleaseState { RELEASES, CHECKING, NOTHING_IN_WINDOW }

    /**
     * The order of checks matters: any release wins even while checking. Zero releases before the
     * check finishes gives CHECKING.
     */
    fun resolveState(releaseCount: Int, isChecking: Boolean, checkFinished: Boolean): ReleaseState = when {
        releaseCount > 0 -> ReleaseState.RELEASES
        checkFinished -> ReleaseState.NOTHING_IN_WINDOW
        else -> ReleaseState.CHECKING
    }
}
