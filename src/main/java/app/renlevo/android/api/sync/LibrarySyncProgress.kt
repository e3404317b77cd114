package app.renlevo.android.api.sync

import app.renlevo.android.model.offline.SyncPhase

/** Current sync progress exposed to the host. */
data class LibrarySyncProgress(
    val phase: SyncPhase,
    val count: Int,
)
