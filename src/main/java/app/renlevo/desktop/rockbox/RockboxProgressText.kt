package app.renlevo.desktop.rockbox

/** Status text: "Syncing…" while running, the synced time when finished cleanly. */
fun SyncState.getProgressLabel(): String? = when (this) {
    is SyncState.Running -> "Syncing…"
    is SyncState.Done -> if (report.isClean()) report.formatSyncedTime() else null
    else -> null
}

/** Whether a finished, clean sync has a synced time to show. */
fun SyncState.hasProgressSummary(): Boolean =
    this is SyncState.Done && report.isClean() && report.formatSyncedTime() != null

/** Detail line: device name and scope while running, the report's device and scope when done. */
fun SyncState.getProgressDetail(): String? = when (this) {
    is SyncState.Running -> "$deviceName · $scopeLabel"
    is SyncState.Done -> report.scopeLabel?.let { "${report.deviceName} · $it" }
    else -> null
}
