package app.renlevo.android.model.offline

/** Stored library-sync state for a server; [completedAtMs] is null until a sync has completed. */
data class LibrarySyncSnapshot(
    val lastModified: Long?,
    val completedAtMs: Long?,
    val artistCount: Int,
    val albumCount: Int,
    val songCount: Int,
) {
    /**
     * Zero counts still count as completed.
     */
    val isCompleted: Boolean get() = completedAtMs != null
}
