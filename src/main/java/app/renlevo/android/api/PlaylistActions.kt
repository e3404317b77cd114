package app.renlevo.android.api

import app.renlevo.android.model.PlaylistListUtils
import java.util.concurrent.CancellationException

/**
 * Playlist writes that are only sent while the live playlist still matches the
 * track ids they were computed from. [validateResult] compares the read
 * playlist's track ids against the operation's own ids, and every write runs
 * through [runGuarded]: one check against one id list, same call order.
 */
object PlaylistActions {

    /** Reorders [playlistId] to [newOrder], sent only if the live playlist still
     *  matches [ids]. */
    suspend fun reorderPlaylist(
        api: SubsonicApi,
        playlistId: String,
        ids: List<String>,
        newOrder: List<Int>,
    ): WriteOutcome = runGuarded(
        ids,
        read = { api.fetchPlaylistDetails(playlistId) },
        write = { api.replacePlaylistTracks(playlistId, newOrder.map { ids[it] }) },
    )

    /** Replaces the tracks of [playlistId] with [remaining], sent only if the
     *  live playlist still matches [ids]. */
    suspend fun removeTracks(
        api: SubsonicApi,
        playlistId: String,
        ids: List<String>,
        remaining: List<String>,
    ): WriteOutcome = runGuarded(
        ids,
        read = { api.fetchPlaylistDetails(playlistId) },
        write = { api.replacePlaylistTracks(playlistId, remaining) },
    )

    /**
     * Runs [write] if and only if the live list [read] returns hasn't drifted from
     * [ids]. Any error other than cancellation is reported as [WriteOutcome.Failed].
     */
    suspend fun runGuarded(
        ids: List<String>,
        read: suspend () -> SubsonicApi.PlaylistRead,
        write: suspend () -> Unit,
    ): WriteOutcome {
        // The read always runs before the write; an error thrown by the read ends up in Failed,
        // not PositionsUnknown.
        return try {
            val current = read()
            // On drift nothing is sent, so the write never acts on positions computed from a stale
            // list.
            if (!validateResult(ids, current)) return WriteOutcome.PositionsUnknown
            write()
            WriteOutcome.Written
        } catch (e: CancellationException) {
            // Cancellation must propagate, not be reported as a failed write.
            throw e
        } catch (e: Throwable) {
            WriteOutcome.Failed(e)
        }
    }

    /** The drift guard: whether [current] still matches [ids]. */
    fun validateResult(ids: List<String>, current: SubsonicApi.PlaylistRead): Boolean {
        // Only track ids are compared, so changes to other track fields never count as drift.
        val currentIds = current.tracks.map { it.id }
        // The server's song count and the truncated flag are passed with the ids, so the check
        // also sees how complete the read was.
        return PlaylistListUtils.isUnchanged(ids, current.serverSongCount, currentIds, if (current.truncated) 1 else 0)
    }

    /**
     * Maps [WriteOutcome] to the message shown to the user, or null on success.
     * [isReorder] selects the reorder wording.
     */
    fun describeResult(
        result: WriteOutcome,
        playlistName: String,
        isReorder: Boolean,
    ): String? = when (result) {
        is WriteOutcome.Written -> null

        // The live playlist did not match the expected ids, so nothing was written.
        is WriteOutcome.PositionsUnknown -> if (isReorder) {
            "The playlist could not be read in full, so the new order was not saved."
        } else {
            // Removal messages name the playlist through describeFailure; the reorder wording does
            // not.
            PlaylistListUtils.describeFailure(
                listOf(playlistName),
                "The playlist could not be read in full, so nothing was removed.",
            )
        }

        is WriteOutcome.Failed -> {
            // The raw error is turned into user wording first; both branches show that text, not
            // the exception itself.
            val reason = ErrorMessageFormatter.describeForUser(result.error)
            if (isReorder) "Could not save the new order: $reason"
            else PlaylistListUtils.describeFailure(listOf(playlistName), reason)
        }
    }
}
