package app.renlevo.desktop.rockbox

import java.io.File

/**
 * Copies a file onto the player so an interrupted write can't leave a half-file
 * at the destination. The bytes land in a `.part` sibling first; its length is
 * checked against the source, and only then is it renamed onto the destination.
 * A failed or short write removes the `.part`; an existing destination is
 * replaced.
 */
internal object FileCopier {
    /**
     * The outcome of one staged write: [Success] once the bytes are verified and
     * renamed into place, or a typed failure carrying what went wrong.
     */
    sealed interface CopyResult {
        /** The staged file landed whole and was renamed into place. */
        object Success : CopyResult

        /** The `.part` reached [landed] bytes but [staged] were expected; it was deleted and the destination left as it was. */
        data class ShortWrite(val staged: Long, val landed: Long) : CopyResult {
            /** A human-readable account of the landed-versus-staged discrepancy. */
            fun describe(): String = "wrote $landed of $staged bytes onto the player"
        }

        /** The parent folder could not be created, the copy threw, or the final rename failed. */
        data class Failed(val reason: String) : CopyResult
    }

    /**
     * Copies [source] to [dest] via a `.part` staging file next to [dest],
     * then verifies the byte count before renaming it into place.
     *
     * [copy] does the actual byte copy; the default is a plain stream copy.
     */
    fun copyAtomically(
        source: File,
        dest: File,
        copy: (File, File) -> Unit = ::streamCopy,
    ): CopyResult {
        val parent = dest.parentFile
        if (parent != null) {
            // mkdirs() returns false when the folder already exists, so success is judged by
            // isDirectory instead.
            runCatching { parent.mkdirs() }
            if (!parent.isDirectory) return CopyResult.Failed("could not create ${parent.absolutePath}")
        }
        // The `.part` sits in the same folder as [dest], so the final step is a rename within one
        // directory.
        val part = File(parent, "${dest.name}.part")
        // Taken before the copy starts; this is the size the `.part` must match.
        val stagedBytes = source.length()
        // Stage the bytes into a `.part` first; on failure it is deleted.
        val copied = runCatching { copy(source, part) }
        if (copied.isFailure) {
            runCatching { part.delete() }
            // An exception without a message still yields a readable reason.
            return CopyResult.Failed(copied.exceptionOrNull()?.message ?: "write failed")
        }
        // For example, a 5,000,000-byte source whose `.part` holds 4,194,304 bytes gives
        // ShortWrite(staged = 5000000, landed = 4194304).
        val landedBytes = part.length()
        if (landedBytes != stagedBytes) {
            // A truncated `.part` is deleted before it can be renamed into place.
            runCatching { part.delete() }
            return CopyResult.ShortWrite(staged = stagedBytes, landed = landedBytes)
        }
        // A rename is not guaranteed to overwrite an existing destination, so
        // clear it first.
        runCatching { if (dest.exists()) dest.delete() }
        // renameTo reports failure by returning false, not by throwing.
        val renamed = part.renameTo(dest)
        if (!renamed) {
            // The bytes are whole in the `.part`, which is left in place.
            return CopyResult.Failed("rename onto the player failed, $landedBytes B left at ${part.name}")
        }
        return CopyResult.Success
    }

    private fun streamCopy(
        source: File,
        dest: File,
    ) {
        // use closes both streams even if copyTo throws, and the exception reaches the runCatching
        // around the copy.
        source.inputStream().use { input ->
            dest.outputStream().use { output -> input.copyTo(output, bufferSize = 64 * 1024) }
        }
    }
}
