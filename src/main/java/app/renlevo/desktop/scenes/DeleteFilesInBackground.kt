package app.renlevo.desktop.scenes

import app.renlevo.desktop.rockbox.DesktopRatingSync
import app.renlevo.desktop.rockbox.RockboxDevice
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Delete [file] (recursively when [deleteContents] is true) and prune the player
 * on the IO dispatcher, then call [onDone] back on the caller's context.
 */
internal suspend fun CoroutineScope.deleteFilesInBackground(
    file: File,
    deleteContents: Boolean,
    device: RockboxDevice,
    ratingSync: DesktopRatingSync?,
    onDone: () -> Unit,
) {
    // Runs the delete and the prune on the IO dispatcher so that filesystem work stays off the
    // caller's thread.
    withContext(Dispatchers.IO) {
        DeleteAndRefresh(ratingSync, device, deleteContents, file).runSuspend(this)
    }
    // Reached only after the IO block returns. If the prune throws, onDone is skipped.
    onDone()
}
