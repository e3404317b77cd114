package app.renlevo.android.model

import java.nio.file.Path

/**
 * Resolves the destination folder: the saved folder if it still resolves and is available, the default
 * folder when none is saved, and otherwise an unavailable location that is never replaced by the default.
 */
object FolderResolver {
    /** The resolved destination for a copy. */
    sealed interface FolderLocation {
        /**
         * This is null only for Unavailable, which is what isAvailable relies on.
         */
        val resolvedPath: Path?
            get() = when (this) {
                is Chosen -> path
                is DefaultFolder -> path
                is Unavailable -> null
            }

        val isAvailable: Boolean get() = resolvedPath != null

        /** A saved custom folder that still resolves. [refreshBookmark] is set when the saved reference
         * was stale. */
        data class Chosen(val path: Path, val refreshBookmark: Boolean) : FolderLocation

        /** No folder saved — the built-in default. */
        data class DefaultFolder(val path: Path) : FolderLocation

        /** A saved custom folder that does not resolve. */
        data class Unavailable(val lastKnownPath: String?) : FolderLocation
    }

    /** Outcome of resolving the saved folder reference. */
    sealed interface ResolveOutcome {
        /**
         * None means nothing is saved; it is the only outcome that falls back to the default
         * folder.
         */
        data object None : ResolveOutcome
        data class Resolved(val path: Path, val isStale: Boolean) : ResolveOutcome
        /**
         * With no lastKnownPath, Failed gives Unavailable(null).
         */
        data object Failed : ResolveOutcome
    }

    /**
     * A resolved path that passes [isAvailable] is the destination; no saved reference falls back to
     * [defaultFolder]; a failed or unavailable one is [FolderLocation.Unavailable].
     */
    fun resolve(
        defaultFolder: Path,
        outcome: ResolveOutcome,
        lastKnownPath: String?,
        isAvailable: (Path) -> Boolean,
    ): FolderLocation = when (outcome) {
        is ResolveOutcome.None -> FolderLocation.DefaultFolder(defaultFolder)
        is ResolveOutcome.Failed -> FolderLocation.Unavailable(lastKnownPath)
        is ResolveOutcome.Resolved ->
            if (isAvailable(outcome.path)) {
                // The stale flag is passed through so the caller can renew the saved reference.
                FolderLocation.Chosen(outcome.path, outcome.isStale)
            } else {
                // A saved path string is preferred; otherwise the resolved but unusable path is
                // shown.
                FolderLocation.Unavailable(lastKnownPath ?: outcome.path.toString())
            }
    }
}
