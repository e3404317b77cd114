package app.renlevo.android.api.sync

import app.renlevo.android.model.offline.LibrarySyncSnapshot

/** Outcome of one sync call. */
sealed interface SyncResult {
    /** Data was fetched and merged; [changes] counts what was changed. */
    data class Synced(
        val snapshot: LibrarySyncSnapshot,
        val changes: LibrarySyncChanges,
    ) : SyncResult

    /** Nothing changed; [snapshot] is still current. */
    data class Unchanged(val snapshot: LibrarySyncSnapshot) : SyncResult
}
