package app.renlevo.android.api.sync

import app.renlevo.android.model.offline.LibrarySyncSnapshot
import app.renlevo.android.model.offline.ServerStatus
import app.renlevo.android.model.offline.StopReason
import app.renlevo.android.model.offline.SyncPhase
import app.renlevo.android.model.offline.SyncState
import app.renlevo.android.model.offline.SyncStatusFormatter

/**
 * All fields are vals, so a change means a new instance via copy; the default instance is off with
 * covers on. syncPlan passes failed as retrying. A readyScope of "" is labelled synced, yet
 * hasReadyScope is false, and syncLabel ignores isEnabled. A coverProgress of (30, 120) means 30
 * of 120 covers pulled.
 */
data class LibrarySyncState(
    /** Whether the mirror is on for the active library. */
    val isEnabled: Boolean = false,
    /** Whether covers are synced for this library. */
    val coversEnabled: Boolean = true,
    val isSyncing: Boolean = false,
    /** What the running sync is doing. Null whenever it is not. */
    val phase: SyncPhase? = null,
    /** The number of phases of the run. */
    val phaseCount: Int = 0,
    /** What the run has got into the database. Null before the mirror has read anything. */
    val snapshot: LibrarySyncSnapshot? = null,
    /** The mirror has failed. */
    val failed: Boolean = false,
    /** Covers the mirror has pulled down: (pulled, total). */
    val coverProgress: Pair<Int, Int>? = null,
    /** Why the last cover run stopped. Null means the covers ran to the end. */
    val coverStop: StopReason? = null,
    /** The scope the mirror has covered for this library, or null. */
    val readyScope: String? = null,
) {
    /** `live` while there is no ready scope, `synced` once there is. */
    val syncLabel: String
        get() = if (readyScope == null) "live" else "synced"

    /** Whether the mirror is on and has a non-empty ready scope. */
    val hasReadyScope: Boolean get() = isEnabled && !readyScope.isNullOrEmpty()

    /** The mirror's state at [now]. */
    fun syncPlan(now: Long): SyncState =
        SyncStatusFormatter.syncState(
            enabled = isEnabled,
            syncing = isSyncing,
            phase = phase,
            count = phaseCount,
            snapshot = snapshot,
            failed = failed,
            nowMs = now,
        )

    /** The cover run's state. */
    fun coverPlan(): ServerStatus? =
        SyncStatusFormatter.coverState(
            enabled = coversEnabled,
            progress = coverProgress,
            stopReason = coverStop,
        )
}
