package app.renlevo.android.api

import app.renlevo.android.api.SubsonicApi.PlaylistRead
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.PlaylistEntries
import app.renlevo.android.model.PlaylistListUtils
import app.renlevo.android.model.PlaylistPlaces
import app.renlevo.android.model.PlaylistSongPlace
import app.renlevo.android.model.SongHold
import app.renlevo.android.model.Track
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Metadata-first playlist placement sync: reads every playlist, then the songs of each one
 * **concurrently** (capped), finds which playlists hold the song, and resolves the
 * merged positions. Emits progressively so callers paint the first
 * matching playlist as soon as it lands instead of waiting for the slowest fetch; only
 * cancellation is rethrown.
 */
object PlaylistSync {
    /**
     * Runs the sync, invoking [onUpdate] with the merged state after each progressive update and
     * once when the read settles. A playlist that fails stays [SongHold.Unknown] (incrementing
     * `unreadPlaylistCount`) and never drops a confirmed placement. Only a thrown
     * [fetchPlaylists] yields a settled read marked `listFailed`; per-playlist failures never throw.
     *
     * The `readsFromDevice` provenance bit is set in the initial state and carried through every
     * progressive update via `copy`.
     * [fetch] and [fetchPlaylists] cancel together with the caller's scope.
     */
    suspend fun syncPlaylists(
        songId: String,
        readsFromDevice: Boolean,
        fetchPlaylists: suspend () -> List<Playlist>,
        fetch: suspend (String) -> PlaylistRead,
        maxConcurrent: Int = 4,
        onUpdate: (SongPlaces) -> Unit,
    ) {
        var state = SongPlaces(PlaylistPlaces(readsFromDevice = readsFromDevice))
        onUpdate(state)

        val playlists = try {
            fetchPlaylists()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // The listing itself failed: the read is unreadable, not empty.
            onUpdate(state.copy(summary = state.summary.copy(hasRead = true, listFailed = true)))
            return
        }

        // Dedupe while preserving order so the inclusion filter can't overstate counts.
        val ordered = playlists.distinctBy { it.id }
        val orderedIds = ordered.map { it.id }

        val accumulated = HashMap<String, PlaylistSongPlace>()
        val accumulatedEntries = HashMap<String, List<Track>>()
        val lock = Any()
        // Semaphore rejects zero or negative permits, so a maxConcurrent of 0 or less still runs
        // one fetch at a time instead of throwing.
        val gate = Semaphore(maxConcurrent.coerceAtLeast(1))

        // Returns only after every launched fetch finishes, so the settled update below follows
        // all progressive ones.
        coroutineScope {
            for (playlist in ordered) {
                launch {
                    // Only the fetch holds a permit; building entries and finding the position run
                    // after it is released.
                    val read = gate.withPermit {
                        try {
                            fetch(playlist.id)
                        } catch (e: CancellationException) {
                            // Rethrowing lets cancellation cancel the sibling fetches instead of
                            // being counted as an unread playlist.
                            throw e
                        } catch (e: Throwable) {
                            // A failed fetch leaves read null, so findPosition receives null
                            // entries.
                            null
                        }
                    }
                    val entries = read?.let {
                        PlaylistEntries(playlist.id, playlist.name, it.tracks.map { t -> t.id }, it.undecodableSongCount)
                    }
                    val hold = PlaylistListUtils.findPosition(songId, entries)

                    // Children may run on several threads depending on the caller's dispatcher;
                    // the lock serialises map writes, state swaps and onUpdate calls so no update
                    // is lost.
                    synchronized(lock) {
                        when (hold) {
                            is SongHold.Held -> {
                                accumulated[playlist.id] = hold.place
                                // Record the tracks behind every Held.
                                accumulatedEntries[playlist.id] = read?.tracks ?: emptyList()
                                state = state.copy(
                                    summary = state.summary.copy(
                                        places = PlaylistListUtils.resolvePositions(accumulated, orderedIds),
                                    ),
                                    entriesByPlaylistId = HashMap(accumulatedEntries),
                                )
                                onUpdate(state)
                            }
                            // A confirmed miss changes nothing, so no update is emitted.
                            SongHold.NotHeld -> Unit
                            // A failed/undecodable read can't yet be proven not to hold the song.
                            SongHold.Unknown -> {
                                state = state.copy(
                                    summary = state.summary.copy(
                                        unreadPlaylistCount = state.summary.unreadPlaylistCount + 1,
                                    ),
                                )
                                onUpdate(state)
                            }
                        }
                    }
                }
            }
        }

        // Every fetch finished (per-playlist failures are tolerated above): the read settles.
        onUpdate(state.copy(summary = state.summary.copy(hasRead = true)))
    }
}
