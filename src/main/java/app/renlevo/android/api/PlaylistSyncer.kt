package app.renlevo.android.api

import app.renlevo.android.model.Playlist
import app.renlevo.android.model.PlaylistEditSession
import app.renlevo.android.model.PlaylistListUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlin.math.max

/**
 * Server-side playlist helpers: counting how many of a set of tracks each playlist holds, removing
 * a song from one playlist, and working through the queued removals of an edit session.
 *
 * A playlist whose read fails is skipped or reported as a failure rather than stopping the work.
 */
object PlaylistSyncer {
    /**
     * Run [fetch] for every id in [ids], allowing up to [i] at once.
     *
     * The semaphore is held for the full fetch, so at most [i] requests are in flight at a time.
     * The whole batch is scoped to this call.
     */
    suspend fun processConcurrently(
        ids: List<String>,
        trackIds: List<String>,
        i: Int = 4,
        fetch: suspend (String) -> SubsonicApi.PlaylistRead,
        onCount: (String, Int) -> Unit,
    ) {
        if (ids.isEmpty() || trackIds.isEmpty()) return
        // Semaphore needs at least one permit, so an i of zero or below runs one fetch at a time.
        val semaphore = Semaphore(max(1, i))
        coroutineScope {
            for (id in ids) launch {
                semaphore.acquire()
                val read = try {
                    fetch(id)
                } catch (e: CancellationException) {
                    // Rethrown so cancelling the batch stops every child instead of counting as a
                    // skipped playlist.
                    throw e
                } catch (_: Throwable) {
                    // A playlist that will not read is skipped: nothing below runs for it and no
                    // count event fires.
                    null
                } finally {
                    // Released in finally so a throwing fetch cannot keep a permit, and before
                    // onCount so the callback never holds one.
                    semaphore.release()
                }
                // A read with undecodable songs is skipped, since its track list is incomplete and
                // the count could be too low.
                if (read != null && read.undecodableSongCount == 0) {
                    onCount(id, PlaylistListUtils.countShared(trackIds, read.tracks.map { it.id }))
                }
            }
        }
    }


    /**
     * Runs [removeOne] for each queued playlist in turn and records its outcome in [session].
     * Without a song id the queued playlists are drained without any call.
     */
    suspend fun removeSequentially(
        session: PlaylistEditSession,
        removeOne: suspend (Playlist, String) -> RemoveOutcome,
        describeFailure: (RemoveOutcome) -> String,
        onRemoved: (Playlist) -> Unit = {},
    ) {
        // Only the first song id in the session is removed.
        val songId = session.songIds.firstOrNull()
        while (true) {
            val playlist = session.nextRemove() ?: break
            if (songId == null) continue
            when (val outcome = removeOne(playlist, songId)) {
                RemoveOutcome.Removed -> {
                    session.incrementRemoveCount()
                    onRemoved(playlist)
                }
                // A song already missing is neither counted as removed nor recorded as a failure.
                RemoveOutcome.AlreadyGone -> Unit
                else -> session.recordRemoveFailure(playlist, describeFailure(outcome))
            }
        }
    }

    /** Resolve and update one playlist only. */
    suspend fun resolveTracks(
        songId: String,
        fetchPlaylist: suspend () -> SubsonicApi.PlaylistRead,
        updateTracks: suspend (List<Int>) -> Unit,
    ): RemoveOutcome = try {
        val playlist = fetchPlaylist()
        // Removal works by index, so the list is left untouched unless the fetched tracks pass
        // this check.
        if (!PlaylistListUtils.isExpectedPosition(
                playlist.serverSongCount,
                playlist.tracks.size,
                playlist.undecodableSongCount,
            )
        ) {
            RemoveOutcome.PositionsUnknown
        } else {
            val indices = PlaylistListUtils.indicesOf(songId, playlist.tracks.map { it.id })
            if (indices.isEmpty()) RemoveOutcome.AlreadyGone else {
                updateTracks(indices)
                RemoveOutcome.Removed
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown rather than reported as Failed.
        throw e
    } catch (t: Throwable) {
        RemoveOutcome.Failed(t)
    }

    suspend fun syncPlaylist(
        api: SubsonicApi,
        playlistId: String,
        songId: String,
    ): RemoveOutcome = resolveTracks(
        songId = songId,
        fetchPlaylist = { api.fetchPlaylistDetails(playlistId) },
        updateTracks = { api.removeSongsFromPlaylist(playlistId, it) },
    )

}
