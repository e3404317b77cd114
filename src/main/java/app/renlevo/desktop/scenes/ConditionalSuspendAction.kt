package app.renlevo.desktop.scenes

import app.renlevo.android.model.AlbumTagSnapshot
import kotlinx.coroutines.CoroutineScope

/** Runs [action] only when no [album] is present. */
class ConditionalSuspendAction(
    private val album: AlbumTagSnapshot?,
    private val action: suspend () -> Unit,
) {
    /**
     * action runs inline in the caller's coroutine, so runNow suspends until it finishes.
     */
    suspend fun runNow(scope: CoroutineScope) {
        // With an album present, this is a no-op.
        if (album == null) action()
    }
}
