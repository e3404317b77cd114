/*
 * Turns raw sync flags and cover-download progress into SyncState and ServerStatus values, then
 * renders those values as English status lines. syncState and coverState pick the case;
 * syncStatusText and coverStatusText map each case to text, with counts grouped by formatCount in
 * the US locale. Callers compute a state first and pass it to the text functions. The object keeps
 * no state between calls.
 */
package app.renlevo.android.model.offline

import java.text.NumberFormat
import java.util.Locale

import kotlin.Pair

/** Maps raw sync and cover state to [SyncState] / [ServerStatus] and formats their status strings. */
object SyncStatusFormatter {

    /**
     * Checks run in order: disabled beats syncing, and syncing beats any failure. A missing
     * snapshot, or one without a completion time, shows as Failed or NotSynced depending on
     * failed.
     */
    fun syncState(
        enabled: Boolean,
        syncing: Boolean,
        phase: SyncPhase?,
        count: Int,
        snapshot: LibrarySyncSnapshot?,
        failed: Boolean,
        nowMs: Long,
    ): SyncState {
        if (!enabled) return SyncState.Off
        // A null or unlisted phase while syncing shows as Checking.
        if (syncing) return when (phase) {
            SyncPhase.ALBUMS -> SyncState.SyncingAlbums(count)
            SyncPhase.SONGS -> SyncState.SyncingSongs(count)
            SyncPhase.ARTISTS -> SyncState.SyncingArtists
            else -> SyncState.Checking
        }
        val snap = snapshot ?: return if (failed) SyncState.Failed else SyncState.NotSynced
        val completedAt = snap.completedAtMs ?: return if (failed) SyncState.Failed else SyncState.NotSynced

        // A gap under one minute counts as just now. For example, now 1_000_000 and completedAt
        // 950_000 give 50_000, so justNow is true.
        val justNow = nowMs - completedAt < 60_000
        return if (failed) {
            SyncState.FailedShowingCopy(completedAtMs = completedAt, justNow = justNow)
        } else {
            SyncState.Synced(completedAtMs = completedAt, justNow = justNow, albumCount = snap.albumCount)
        }
    }

    fun coverState(
        enabled: Boolean,
        progress: Pair<Int, Int>?,
        stopReason: StopReason?,
    ): ServerStatus? {
        if (!enabled) return null
        // Any non-null progress, even 0 of 0, wins over a stop reason.
        progress?.let { (done, total) -> return ServerStatus.Progress(done, total) }
        return when (stopReason) {
            StopReason.NOT_ALLOWED -> ServerStatus.WaitForWifi
            StopReason.SERVER_GONE -> ServerStatus.ServerStopped
            else -> null
        }
    }

    // ── formatters ───────────────────────────────────────────────────

    fun formatCount(count: Int, locale: Locale): String =
        NumberFormat.getIntegerInstance(locale).format(count)

    /**
     * formatTime is called only for Synced and FailedShowingCopy states that are not just now.
     * canSync only changes the retry hint for Failed.
     */
    fun syncStatusText(
        state: SyncState,
        canSync: Boolean = false,
        formatTime: (Long) -> String,
    ): String = when (state) {
        SyncState.Off -> "Off"
        SyncState.Checking -> "Checking for changes…"
        SyncState.SyncingArtists -> "Syncing artists…"
        is SyncState.SyncingAlbums -> "Syncing albums · ${formatCount(state.count, Locale.US)}"
        is SyncState.SyncingSongs -> "Syncing songs · ${formatCount(state.count, Locale.US)}"
        is SyncState.Synced -> {
            val time = if (state.justNow) "just now" else formatTime(state.completedAtMs)
            "Synced $time · ${formatCount(state.albumCount, Locale.US)} albums"
        }
        is SyncState.FailedShowingCopy -> {
            val time = if (state.justNow) "just now" else formatTime(state.completedAtMs)
            "Last sync failed. Showing the copy from $time."
        }
        SyncState.Failed -> if (canSync)
            "Sync failed. Press Sync now to try again."
        else
            "Sync failed. Press Update library info now to try again."
        SyncState.NotSynced -> "Not synced yet"
    }

    fun coverStatusText(status: ServerStatus): String = when (status) {
        is ServerStatus.Progress ->
            "Covers · ${formatCount(status.done, Locale.US)} of ${formatCount(status.total, Locale.US)}"
        ServerStatus.WaitForWifi -> "Covers wait for Wi-Fi."
        ServerStatus.ServerStopped -> "Covers paused: the server stopped answering."
    }
}
