/*
 * Deletes a file or folder on the player, then prunes the player root, letting the prune ask
 * whether the rating snapshot changed after the delete.
 */
package app.renlevo.desktop.scenes

import app.renlevo.desktop.rockbox.DesktopRatingSync
import app.renlevo.desktop.rockbox.RockboxDevice
import app.renlevo.desktop.rockbox.RockboxSyncer
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class DeleteAndRefresh(
    private val ratingSync: DesktopRatingSync?,
    private val device: RockboxDevice,
    private val deleteContents: Boolean,
    private val file: File,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // Delete failures are swallowed so the prune still runs; delete() on a non-empty folder
        // simply returns false.
        runCatching {
            if (deleteContents) file.deleteRecursively() else file.delete()
        }
        // Taken after the delete; the prune compares against it to see whether the snapshot changed.
        val generationBefore = ratingSync?.snapshot()
        // With no rating sync both snapshots are null, so the prune always sees no change.
        RockboxSyncer.prune(
            device.root,
            playerDiffersFromLast = { ratingSync?.snapshot() != generationBefore },
        )
    }
}
