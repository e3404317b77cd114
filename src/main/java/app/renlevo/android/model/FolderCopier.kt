package app.renlevo.android.model

import app.renlevo.android.model.DownloadMovePlan.ItemAction
import java.nio.file.Path

/**
 * Executes a [DownloadMovePlan] through a [FileOps]. Every copied file is first staged under a temporary
 * name in the destination and verified against the plan's size and the source file. The staged files are
 * promoted only once the whole plan has staged, then `commit` runs, and only after that are the sources
 * deleted. A failure or cancellation before that removes everything this operation wrote.
 */
object FolderCopier {
    fun execute(
        plan: DownloadMovePlan,
        source: Path,
        destination: Path,
        ops: FileOps,
        isCancelled: () -> Boolean,
        onProgress: (DownloadMoveProgress) -> Unit,
        commit: () -> Unit,
    ): MoveOutcome {
        // The same folder picked twice: nothing to copy or delete, just commit.
        if (canonicalPath(source) == canonicalPath(destination) || ops.isSameContent(source, destination)) {
            return try {
                commit()
                MoveOutcome.Moved(moved = 0, sourcesKept = emptyList())
            } catch (e: Exception) {
                MoveOutcome.Failed(e.describe())
            }
        }

        val filesTotal = plan.items.size
        val bytesTotal = plan.totalSize
        var filesDone = 0
        var bytesDone = 0L
        fun report() = onProgress(
            DownloadMoveProgress(
                filesDone = filesDone,
                filesTotal = filesTotal,
                bytesDone = bytesDone,
                bytesTotal = bytesTotal,
            ),
        )

        // This first report has zero progress, so the caller sees the totals before any copy
        // starts.
        report()
        // Paths written by this operation, so a rollback deletes exactly its own files.
        val transients = mutableListOf<Path>()  // staged temporaries not yet promoted
        val preservedDestinations = mutableListOf<Path>() // files this operation moved into place
        for (item in plan.items) {
            if (isCancelled()) {
                rollback(transients, preservedDestinations, ops)
                return MoveOutcome.Cancelled
            }
            val from = source.resolve(item.name)
            val to = destination.resolve(item.name)
            when (item.action) {
                ItemAction.COPY, ItemAction.REPLACE_DIFFERENT -> {
                    val temporary = destination.resolve(DownloadMovePlan.partFileName(item.name))
                    // Remove a leftover temporary before copying over it.
                    if (ops.getSize(temporary) != null) {
                        // A failed delete is ignored here; copyFile then writes over the leftover
                        // or throws.
                        runCatching { ops.deleteFile(temporary) }
                    }
                    try {
                        ops.copyFile(from, temporary)
                    } catch (e: Exception) {
                        rollback(transients, preservedDestinations, ops)
                        return MoveOutcome.Failed("${item.name}: ${e.describe()}")
                    }
                    transients.add(temporary)
                    // The source size is rechecked too, so a source changed since planning fails
                    // the whole move.
                    if (ops.getSize(temporary) != item.size || ops.getSize(from) != item.size) {
                        rollback(transients, preservedDestinations, ops)
                        return MoveOutcome.Failed("${item.name}: the copy does not match the original")
                    }
                }
                // Already present at the destination — re-check that both sizes still match the plan,
                // and do not touch it.
                ItemAction.ADOPT_EXISTING -> if (
                    ops.getSize(to) != item.size || ops.getSize(from) != item.size
                ) {
                    rollback(transients, preservedDestinations, ops)
                    return MoveOutcome.Failed("${item.name}: the file at the destination changed")
                }
            }
            filesDone++
            bytesDone += item.size
            report()
        }
        // This is the last cancellation point; after it, only a failure stops the operation.
        if (isCancelled()) {
            rollback(transients, preservedDestinations, ops)
            return MoveOutcome.Cancelled
        }

        // Promote the staged copies once every file is verified: a COPY is moved into place, a
        // REPLACE_DIFFERENT replaces the existing file.
        val copies = plan.items.filter { it.action == ItemAction.COPY }
        val replacements = plan.items.filter { it.action == ItemAction.REPLACE_DIFFERENT }
        // Copies are promoted before replacements, so a failing move is rolled back before any
        // existing destination file is overwritten.
        for (item in copies + replacements) {
            val temporary = destination.resolve(DownloadMovePlan.partFileName(item.name))
            val final = destination.resolve(item.name)
            try {
                when (item.action) {
                    ItemAction.COPY -> {
                        ops.moveFile(temporary, final)
                        preservedDestinations.add(final)
                    }
                    else -> ops.replaceFile(final, temporary)
                }
                // A promoted temporary no longer exists, so rollback must not try to delete it.
                transients.remove(temporary)
            } catch (e: Exception) {
                rollback(transients, preservedDestinations, ops)
                return MoveOutcome.Failed("${item.name}: ${e.describe()}")
            }
        }

        // All files are in place; commit before any source is deleted.
        try {
            commit()
        } catch (e: Exception) {
            // The copies already moved into place are removed, leaving the destination as it was
            // before.
            rollback(transients, preservedDestinations, ops)
            return MoveOutcome.Failed(e.describe())
        }

        // Delete a source only when its size matches the destination file and the destination has the
        // planned size; every other source, and every one whose deletion fails, is kept and reported.
        val sourcesKept = mutableListOf<String>()
        for (item in plan.items) {
            val from = source.resolve(item.name)
            val to = destination.resolve(item.name)
            // The same item on both sides is skipped, because deleting the source would delete the
            // destination.
            if (ops.isSameContent(from, to)) continue
            val destinationSize = ops.getSize(to)
            // Both checks must pass, so a destination that differs from the plan keeps its source.
            val reclaimable = DownloadMovePlan.sizesMatch(ops.getSize(from), destinationSize) &&
                destinationSize == item.size
            val deleted = reclaimable && try {
                ops.deleteFile(from)
                true
            } catch (e: Exception) {
                false
            }
            if (!deleted) {
                sourcesKept.add(item.name)
            }
        }
        // committed counts every planned item, including adopted ones that were never copied.
        return MoveOutcome.Moved(moved = plan.items.size, sourcesKept = sourcesKept)
    }

    /** Absolute, normalized and, where it exists, real form of [path], so the same folder spelled
     * differently compares equal. */
    private fun canonicalPath(path: Path): String {
        val absolute = path.toAbsolutePath().normalize()
        // toRealPath throws for a missing path, so the normalized absolute form is used then.
        return runCatching { absolute.toRealPath() }.getOrDefault(absolute).toString()
    }

    /**
     * A null message falls back to the class name, such as "IOException".
     */
    private fun Exception.describe(): String = message ?: this::class.java.simpleName

    private fun rollback(transients: List<Path>, preservedDestinations: List<Path>, ops: FileOps) {
        // Best-effort removal of everything this operation wrote.
        transients.forEach { runCatching { ops.deleteFile(it) } }
        // Only files this operation moved in are deleted; adopted existing files are left
        // untouched.
        preservedDestinations.forEach { runCatching { ops.deleteFile(it) } }
    }
}
