package app.renlevo.android.api

import app.renlevo.android.model.Album
import app.renlevo.android.model.CreditSync
import app.renlevo.android.model.IdNormalizer
import app.renlevo.android.model.LookupCodes
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackMerger
import java.util.concurrent.CancellationException

/**
 * The library-wide sync: reconciles each album's local tracks against the server, records
 * tracks missing on the server, and resolves cover-art changes.
 */
class LibrarySyncer(
    private val remote: RemoteSource,
    private val fetchAlbumWithTracks: suspend (String) -> Pair<Album, List<Track>>,
    private val fetchTrack: suspend (String) -> Track,
    private val checkStoredStatus: suspend (String, List<String>) -> Pair<CreditSync.StoreResult, Set<String>>,
    private val isNetworkAvailable: () -> Boolean,
    private val currentTimeMillis: () -> Long,
) {
    /** The remote and store calls [LibrarySyncer] needs. */
    interface RemoteSource {
        suspend fun getLibraryTracks(): List<Track>
        suspend fun getTrack(id: String): Track?
        suspend fun updateTrack(track: Track)
        suspend fun fetchCoverArts(tracks: List<Track>): Map<String, String>
        suspend fun hasCoverChanged(trackId: String, coverId: String): Boolean
    }

    suspend fun syncLibrary(): Boolean {
        val tracks: List<Track> = remote.getLibraryTracks()
        if (tracks.isEmpty()) {
            return false
        }

        // Group tracks by album
        val byAlbum = linkedMapOf<String, MutableList<Track>>()
        for (track in tracks) {
            val albumId = track.albumId
            // Tracks with a null or blank album id are never fetched here.
            if (albumId != null && albumId.isNotBlank()) {
                byAlbum.getOrPut(albumId) { mutableListOf() }.add(track)
            }
        }

        // Per-album outcome of the fetch, read later by updateTrackRecords.
        val albumStatuses = HashMap<String, LookupCodes.Scope>()

        var replacedTracks = 0
        // cover-art id each local track should now carry
        val coverArtUpdates = mutableMapOf<String, String>()
        var libraryChanged = false

        for ((albumId, localTracks) in byAlbum) {
            val (remoteAlbum, remoteTracks) = try {
                // CancellationException is rethrown so coroutine cancellation is not swallowed by
                // the generic handler below.
                TrackLookup.lookupAlternatives(albumId, fetchAlbumWithTracks)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: SubsonicException.NetworkException) {
                // A network failure stops fetching the remaining albums, but the statuses gathered
                // so far still go to updateTrackRecords below.
                break
            } catch (e: Exception) {
                // A retryable failure gives the album the Everything scope; any other failure
                // leaves it with no status.
                if (TrackLookup.isRetryable(e)) albumStatuses[albumId] = LookupCodes.Scope.All
                continue
            }
            val localIds = localTracks.map { it.id }
            val remoteIds = remoteTracks.map { it.id }

            // When local ids are missing from the fetched album, replace the affected local
            // tracks with the records looked up through the fetched cover ids.
            val tracksForMerge =
                if (LookupCodes.filterByVariants(localIds, remoteIds).isEmpty()) {
                    localTracks
                } else {
                    val covers = remote.fetchCoverArts(remoteTracks)
                    if (covers.isEmpty()) {
                        localTracks
                    } else {
                        // A local track whose id has a fetched cover id is swapped for the record
                        // stored under that cover id. If no record exists, the local track is
                        // kept.
                        localTracks.map { local ->
                            covers[local.id]?.let { coverId ->
                                remote.getTrack(coverId) ?: local
                            } ?: local
                        }
                    }
                }

            albumStatuses[albumId] = LookupCodes.Scope.Songs(remoteIds)
            // This is set once any album is fetched, even if none of its tracks end up being
            // written.
            libraryChanged = true

            // Build a lookup for remote tracks
            val remoteById = remoteTracks.associateBy { it.id }

            // Replace tracks present in remote (update metadata)
            for (local in tracksForMerge) {
                // Only the first id variant found among the remote tracks is merged.
                IdNormalizer.variants(local.id).firstNotNullOfOrNull { remoteById[it] }?.let { remoteTrack ->
                    replacedTracks++
                    LookupCodes.differingOrNull(local.coverArtId, remoteTrack.coverArtId)
                        ?.let { coverArtUpdates[local.id] = it }
                    val merged = TrackMerger.mergeTrack(local, remoteTrack, remoteAlbum, true)
                        .copy(missingOnServerSince = null)
                    // Tracks are written only when the merge changed them.
                    if (merged != local) {
                        remote.updateTrack(merged)
                    }
                }
            }
        }

        // Resolve per-track survival on the server.
        if (updateTrackRecords(albumStatuses, replacedTracks, coverArtUpdates)) {
            libraryChanged = true
        }

        // Cover statuses are only resolved while the network is available.
        if (!isNetworkAvailable()) {
            return libraryChanged
        }

        if (resolveCoverStatuses(coverArtUpdates)) libraryChanged = true

        return libraryChanged
    }

    /**
     * Looks up the selected tracks on the server, merges refreshed records into the stored
     * ones and stamps `missingOnServerSince`. Returns whether any track was updated.
     */
    private suspend fun updateTrackRecords(
        albumStatuses: Map<String, LookupCodes.Scope>,
        replacedTracks: Int,
        coverMap: MutableMap<String, String>
    ): Boolean {
        // The library is re-read so the records written above are the ones selected and merged.
        val tracks = remote.getLibraryTracks()
        val rows: List<LookupCodes.Row> =
            tracks.map { track ->
                val albumId = track.albumId?.takeIf { it.isNotBlank() }
                LookupCodes.Row(track.id, albumId, track.missingOnServerSince)
            }
        val targets: List<String> = LookupCodes.selectCandidates(rows, albumStatuses, 100)
        if (targets.isEmpty()) return false

        val outcome = TrackLookup.lookupAll(targets, fetchTrack)
        if (outcome.answers.isEmpty()) return false
        var changed = false
        // This counts tracks matched during the album pass plus tracks found by this lookup.
        val streamCount = replacedTracks + outcome.found.size
        val now = currentTimeMillis()
        for ((id, answer) in outcome.answers) {
            // Tracks no longer in the store are skipped.
            val current = remote.getTrack(id) ?: continue
            var merged = current
            val refreshed = outcome.found[id]
            if (refreshed != null) {
                merged = LookupCodes.mergeTrack(current, refreshed)
                LookupCodes.differingOrNull(current.coverArtId, refreshed.coverArtId)
                    ?.let { coverMap[current.id] = it }
            }
            // Every answered track is stamped, whether or not it was found.
            merged = merged.copy(
                missingOnServerSince = LookupCodes.resolveSince(
                    current.missingOnServerSince, answer, streamCount, now
                )
            )
            if (merged != current) {
                remote.updateTrack(merged)
                changed = true
            }
        }
        return changed
    }

    /**
     * Checks the stored status once per changed cover id (in sorted order) and returns whether
     * a track named by a STORED answer has a changed cover. MISSING answers are skipped;
     * UNAVAILABLE answers are counted and the probing stops once [LookupCodes.isExhausted].
     */
    private suspend fun resolveCoverStatuses(
        coverMap: Map<String, String>
    ): Boolean {
        // With no cover changes there is nothing to probe.
        if (coverMap.isEmpty()) return false
        // Tracks sharing a cover are probed once per cover id.
        val coverTracks = LinkedHashMap<String, MutableList<String>>()
        for ((trackId, coverId) in coverMap) {
            coverTracks.getOrPut(coverId) { mutableListOf() }.add(trackId)
        }

        // Covers whose STORED answer named at least one subject.
        val storedCovers = HashSet<String>()
        // The track ids named by STORED answers.
        val storedTrackIds = HashSet<String>()
        var retries = 0
        // Sorting makes the probe order independent of the order of coverMap.
        repeat@ for (coverId in coverTracks.keys.sorted()) {
            val (status, subjects) =
                checkStoredStatus(
                    coverId,
                    coverTracks.getValue(coverId)
                )
            when (status) {
                CreditSync.StoreResult.STORED -> {
                    // STORED resets the counter, so only consecutive UNAVAILABLE answers count
                    // toward exhaustion.
                    retries = 0
                    if (subjects.isNotEmpty()) {
                        // A STORED answer with no subjects does not mark its cover.
                        storedCovers += coverId
                    }
                    storedTrackIds += subjects
                }
                CreditSync.StoreResult.MISSING -> Unit
                CreditSync.StoreResult.UNAVAILABLE -> {
                    retries++
                    if (LookupCodes.isExhausted(retries)) break@repeat
                }
            }
        }

        var credits = false
        for ((trackId, repairedCoverId) in LookupCodes.filterByValue(coverMap, storedCovers)) {
            // Tracks not named by a STORED answer are not checked, even if their cover is
            // selected.
            if (trackId !in storedTrackIds) continue
            // The loop keeps going after the first change, so every selected track is checked.
            if (remote.hasCoverChanged(trackId, repairedCoverId)) credits = true
        }
        return credits
    }
}
