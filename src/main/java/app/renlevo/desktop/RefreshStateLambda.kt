package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

/** Synthetic bridge that refreshes the view model's state with the default flag. */
class RefreshStateLambda(
    private val owner: DesktopViewModel,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // Suspends in the calling coroutine until the refresh completes.
        owner.refresh()
    }
}
