package app.renlevo.android.api

import app.renlevo.android.model.CandidateFilter
import app.renlevo.android.model.IdNormalizer
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.SyncPlanner
import app.renlevo.android.model.Track
import kotlinx.coroutines.sync.Mutex

/**
 * Offline-download sync for playlists, driven by the [SyncPlanner]/[CandidateFilter]/[IdNormalizer]
 * domain logic.
 *
 * Two operations:
 *  - [syncTracks]: download the songs of playlists that aren't recorded as downloaded yet,
 *    best-effort (a failed save is skipped).
 *  - [syncPlaylists]: when playlist sync is enabled, download the playlists owned by the current
 *    server user that aren't already present locally.
 *
 * All server and storage access is injected so the orchestration is unit-testable without a server.
 */
class PlaylistDownloadSyncer(
    private val storage: SyncStorage,
    private val fetchTrackIds: suspend () -> Set<String>,
    private val fetchPlaylistIds: suspend () -> Set<String>,
    private val fetchLocalIds: suspend () -> Set<String>,
    private val isOnline: () -> Boolean,
    private val fetchPlaylist: suspend (String) -> SubsonicApi.PlaylistRead?,
    private val fetchPlaylistList: suspend () -> List<Playlist>?,
    /** Resolves the contained songs for a batch of candidate playlists (keyed by playlist id). */
    private val fetchPlaylistSongs: suspend (List<Playlist>) -> Map<String, List<String>>,
    private val savePlaylist: suspend (String, SubsonicApi.PlaylistRead) -> Unit,
    private val saveSongs: suspend (String, SubsonicApi.PlaylistRead, List<Track>) -> Unit,
    /** Whether playlist sync is allowed when it isn't enabled in storage. */
    private val isAllowed: suspend () -> Boolean,
    private val userId: () -> String,
) {
    interface SyncStorage {
        fun getSyncedIds(): Set<String>
        fun setSyncedIds(ids: Set<String>)
        fun getTrackIds(playlistId: String): List<String>?
        fun setTrackIds(playlistId: String, trackIds: List<String>?)
        fun isEnabled(): Boolean
        fun clear()
    }

    /** Drops all sync bookkeeping. */
    fun clearAll() {
        storage.clear()
    }

    /** Marks a playlist as already locally present. */
    fun markDownloaded(playlistId: String) {
        val current = storage.getSyncedIds()
        // An id that is already present is not written again.
        if (playlistId in current) return
        storage.setSyncedIds(current + playlistId)
    }

    /**
     * Removes every id variant of the playlist from the synced set and stores its distinct
     * [trackIds].
     */
    fun updatePlaylist(playlistId: String, trackIds: List<String>) {
        val synced = storage.getSyncedIds()
        val variants = IdNormalizer.variants(playlistId)
        val kept = synced.filterNot { it in variants }.toSet()
        // Storage is written only when at least one variant was actually removed.
        if (kept != synced) storage.setSyncedIds(kept)
        storage.setTrackIds(playlistId, trackIds.distinct())
    }

    /** Clears the stored track ids and marks the playlist as downloaded. */
    fun resetPlaylist(playlistId: String) {
        // Passing null clears the stored track list for this playlist.
        storage.setTrackIds(playlistId, null)
        markDownloaded(playlistId)
    }

    /**
     * Downloads songs for playlists that aren't recorded as downloaded yet.
     * Returns the number of songs handed to the downloader.
     */
    suspend fun syncTracks(onlyPlaylistId: String?): Int {
        if (!isOnline()) return 0
        // tryLock never waits, so a call made while another track sync is running returns 0 at
        // once instead of queueing behind it.
        if (!downloadLock.tryLock()) return 0
        return try {
            val synced = fetchPlaylistIds() + storage.getSyncedIds()
            // Expanding every recorded id into its variants lets a playlist stored under one id
            // form match a track id in another form.
            val synced2 = IdNormalizer.allVariants(synced)
            var queue = fetchTrackIds()
                .filterNot { id -> IdNormalizer.variants(id).any { it in synced2 } }
                .sorted()
            if (onlyPlaylistId != null) {
                val only = IdNormalizer.variants(onlyPlaylistId)
                // When onlyPlaylistId is already synced, it was removed above, so the queue ends
                // up empty and 0 is returned.
                queue = queue.filter { id -> IdNormalizer.variants(id).any { it in only } }
            }
            var saved = 0
            for (id in queue) {
                val playlist = runCatching { fetchPlaylist(id) }.getOrNull() ?: continue
                if (!verifyPayload(playlist)) continue
                // The track ids are read again after each playlist fetch, so a playlist that left
                // the set during the loop is skipped before anything is saved.
                if (!fetchTrackIds().contains(id)) continue
                // Playlist assets first, then songs.
                runCatching { savePlaylist(id, playlist) }
                val plan = SyncPlanner.plan(
                    keys = playlist.tracks.map { it.id },
                    previous = storage.getTrackIds(id),
                    skipTags = fetchLocalIds(),
                )
                // The planner's stored ids are written before any song download, so a failed
                // saveSongs does not roll them back.
                storage.setTrackIds(id, plan.baselineAfter)
                if (plan.toDownload.isNotEmpty()) {
                    // First track per id wins.
                    val byId = LinkedHashMap<String, Track>()
                    playlist.tracks.forEach { byId.putIfAbsent(it.id, it) }
                    // Planned ids with no track in this payload are dropped, and the rest keep the
                    // planner's order.
                    val ordered = plan.toDownload.mapNotNull { byId[it] }
                    if (ordered.isNotEmpty()) {
                        // Best-effort: a failed batch still counts toward the total.
                        runCatching { saveSongs(id, playlist, ordered) }
                        saved += ordered.size
                    }
                }
            }
            saved
        } finally {
            downloadLock.unlock()
        }
    }

    /**
     * Downloads playlists owned by the current user that aren't already present locally, when
     * playlist sync is enabled. Returns the ids of the playlists that were saved.
     */
    suspend fun syncPlaylists(): List<String> {
        // A failing isAllowed counts as not allowed.
        val enabled = storage.isEnabled() || runCatching { isAllowed() }.getOrDefault(false)
        if (!SyncPlanner.identity(enabled)) return emptyList()
        if (!isOnline()) return emptyList()
        if (!listLock.tryLock()) return emptyList()
        return try {
            // Returning here still runs the finally block, so listLock is always released.
            val all = runCatching { fetchPlaylistList() }.getOrNull() ?: return emptyList()
            val mine = SyncPlanner.filterByOwner(all, runCatching { userId() }.getOrDefault("").trim())
            // Candidate playlists = non-empty and not already present locally or recorded.
            val trackIds = fetchTrackIds()
            val synced = IdNormalizer.allVariants(
                trackIds + fetchPlaylistIds() + storage.getSyncedIds(),
            )
            val candidates = mine.filter { p ->
                (p.songCount ?: 0) > 0 && IdNormalizer.variants(p.id).none { it in synced }
            }
            if (candidates.isEmpty()) return emptyList()
            // One batched read for all candidates; a failed read falls back to no songs.
            val songsByPlaylist = runCatching { fetchPlaylistSongs(candidates) }.getOrDefault(emptyMap())
            val entries = candidates.map { p ->
                CandidateFilter.Candidate(p.id, songsByPlaylist[p.id].orEmpty())
            }
            val localIds = fetchLocalIds()
            val pending = SyncPlanner.selectPendingKeys(
                selectedCandidates = entries,
                selectionUnion = localIds,
                selectionPlaylistTracks = trackIds,
                playlistTrackKeys = synced,
            )
            // Only record playlists whose assets were actually saved.
            pending.filter { id ->
                val playlist = runCatching { fetchPlaylist(id) }.getOrNull()
                if (playlist == null || !verifyPayload(playlist)) {
                    println("[downloads] #502811: playlist $id could not be read or was not trusted, not recorded")
                    false
                } else {
                    // Track ids are stored only when savePlaylist succeeds, and the same result
                    // decides whether the id is returned.
                    runCatching { savePlaylist(id, playlist) }.isSuccess.also { ok ->
                        if (ok) storage.setTrackIds(id, playlist.tracks.map { it.id }.distinct())
                    }
                }
            }
        } finally {
            listLock.unlock()
        }
    }

    /**
     * Trusts a playlist payload only when the planner accepts its server count, received count
     * and skipped count.
     */
    private fun verifyPayload(playlist: SubsonicApi.PlaylistRead): Boolean =
        SyncPlanner.isSyncDue(
            lastCount = playlist.serverSongCount,
            force = playlist.tracks.size,
            pending = playlist.undecodableSongCount,
        )

    /**
     * The two syncs use separate locks, so syncTracks and syncPlaylists can run at the same time
     * as each other.
     */
    private val downloadLock = Mutex()
    private val listLock = Mutex()
}
