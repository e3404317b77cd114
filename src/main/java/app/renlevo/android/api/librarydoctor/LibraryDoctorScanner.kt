package app.renlevo.android.api.librarydoctor

import app.renlevo.android.model.Album
import app.renlevo.android.model.ScanStatus
import app.renlevo.android.model.Track
import app.renlevo.android.model.librarydoctor.AlbumIdComparator
import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding
import app.renlevo.android.model.librarydoctor.LibraryDoctorOutcome
import app.renlevo.android.model.librarydoctor.LibraryDoctorRecheckPlanner
import app.renlevo.android.model.librarydoctor.LibraryDoctorRecheck
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Library Doctor — verification after the server rescans.
 *
 * The planner stays pure; network calls and the polling delay live here.
 *
 * ===== High-level behavior =====
 *
 *   - The scan state is polled through the repository until the server is no longer scanning.
 *   - Once it is idle, the affected albums and tracks are re-fetched and the planner runs on them.
 *   - Between polls the scanner waits [delayMillis] (3s by default), for at most [batchSize]
 *     polls (60 by default).
 *   - Errors while fetching the scan status are swallowed; the next poll simply tries again.
 */
class LibraryDoctorScanner(
    private val repository: LibraryDoctorRepository,
    private val delayMillis: Long = 3_000,
    batchSize: Int = 60,
    /**
     * Waits between polls, so tests can replace the real delay.
     * Production defaults to [delay].
     */
    private val delayer: suspend (Long) -> Unit = { delay(it) },
) {

    /** Clamped so that at least one poll always happens. */
    private val batchSize: Int = maxOf(1, batchSize)

    /**
     * Rechecks a single [status] finding for [trackIds] after a fix. [scanStatus] is the
     * baseline status seen before the fix; a different `lastScan` counts as a change.
     *
     * Returns as soon as the outcome is [LibraryDoctorOutcome.Fixed] or the scan status changed.
     */
    suspend fun inspect(
        status: LibraryDoctorFinding,
        trackIds: List<String>,
        scanStatus: ScanStatus?,
    ): LibraryDoctorRecheck = pollScan(
        trackIds = trackIds,
        baseline = scanStatus,
        collectAlbums = false,
        buildResult = { scanAlbums, scanTracks ->
            buildResultPlan(status, trackIds, scanAlbums, scanTracks)
        },
        isDone = { result, statusChanged ->
            result.verification is LibraryDoctorOutcome.Fixed || statusChanged
        },
    )

    /**
     * Rescans all [trackIds]: resolves the albums containing those tracks, their full track
     * listings and, per artist, other albums with the same name, then runs the planner on the
     * aggregated data.
     *
     * @return the first result once the scan status changed against [baseline]. If no change is
     *         seen before the polls run out, the latest result is returned when [baseline] is
     *         null, otherwise the initial "not scanned yet" result.
     */
    suspend fun scan(
        trackIds: List<String>,
        baseline: ScanStatus?,
    ): LibraryDoctorRecheck = pollScan(
        trackIds = trackIds,
        baseline = baseline,
        collectAlbums = true,
        buildResult = { scanAlbums, scanTracks ->
            buildResultPlan(scanAlbums, scanTracks)
        },
        isDone = { _, statusChanged ->
            statusChanged
        },
    )

    private suspend fun pollScan(
        trackIds: List<String>,
        baseline: ScanStatus?,
        collectAlbums: Boolean,
        buildResult: (List<Album>, List<Track>) -> LibraryDoctorRecheck,
        isDone: (LibraryDoctorRecheck, Boolean) -> Boolean,
    ): LibraryDoctorRecheck {
        // The NotScannedYet result has no ids and no plan steps.
        val fallback = LibraryDoctorRecheck(LibraryDoctorOutcome.NotScannedYet, emptySet(), emptyList())
        var lastPlan: LibraryDoctorRecheck? = null

        // The first poll runs immediately. With the defaults there are at most 59 waits, about 177
        // s in total.
        for (batch in 0 until batchSize) {
            if (batch > 0) {
                // Only a non-cancellation failure of the delayer ends polling early; cancellation
                // still propagates to the caller.
                try { delayer(delayMillis) }
                catch (cancellation: CancellationException) { throw cancellation }
                catch (_: Exception) { break }
            }
            // Stop polling once the caller's coroutine is no longer active.
            if (!currentCoroutineContext().isActive) break

            // A failed status fetch still uses up one of the batchSize polls, and the next one
            // waits first.
            val scanState = try { repository.fetchScanStatus() }
            catch (cancellation: CancellationException) { throw cancellation }
            catch (_: Exception) { // Status fetch failed; try again on the next poll.
                continue
            }
            // Wait until the server has finished scanning.
            if (scanState.scanning) continue

            // A change means the server finished a scan after the baseline was taken.
            val statusChanged = baseline != null &&
                scanState.lastScan != null &&
                scanState.lastScan != baseline.lastScan

            // Albums and tracks are fetched again on every idle poll, so each plan reflects the
            // server's current state.
            val collected = this.collectAlbums(trackIds, collectAlbums)
            val freshResult = buildResult(collected.first, collected.second)
            lastPlan = freshResult

            // inspect also stops early on a Fixed outcome when the scan status is unchanged. scan
            // stops only on a status change.
            if (isDone(freshResult, statusChanged)) {
                return freshResult
            }
        }

        // With a null baseline statusChanged is always false, so every poll runs and the latest
        // idle-time plan is returned. With a baseline and no change seen, the initial-state result
        // is returned even if later plans exist.
        return if (baseline == null && lastPlan != null) lastPlan else fallback
    }

    /**
     * Fetches every track to find its album, then each album with its tracks. When
     * [collectAlbums] is set, the artist's albums are fetched once per artist and albums with
     * the same (trimmed, lowercased) name are queued as well.
     */
    private suspend fun collectAlbums(
        trackIds: List<String>,
        collectAlbums: Boolean,
    ): Pair<List<Album>, List<Track>> {
        val scanAlbumIds = mutableListOf<String>()
        for (trackId in trackIds) {
            // Tracks that fail to load or have no albumId are skipped without error.
            val track = runSafely { repository.fetchTrack(trackId) } ?: continue
            val albumId = track.albumId ?: continue
            // Keeps the first-seen order and adds each album only once.
            if (albumId !in scanAlbumIds) scanAlbumIds.add(albumId)
        }

        val resolvedAlbums = mutableListOf<Album>()
        val scanTracks = mutableListOf<Track>()
        val seenArtistIds = mutableSetOf<String>()
        // Index loop, since albums found through the artist are appended while iterating.
        var idx = 0
        // This terminates because only ids not yet in the list are appended, so each album is
        // fetched at most once per call.
        while (idx < scanAlbumIds.size) {
            val scanAlbumId = scanAlbumIds[idx]
            idx += 1
            // A failed album fetch drops that album and its tracks from the result.
            val pair = runSafely { repository.fetchAlbumWithTracks(scanAlbumId) }
                ?: continue
            val album = pair.first
            val tracks = pair.second
            resolvedAlbums.add(album)
            // Tracks are sorted within each album, and albums stay in discovery order.
            scanTracks.addAll(AlbumIdComparator.sortTracks(tracks))

            if (!collectAlbums) continue

            val artistId = album.artistId ?: continue
            // The artist's albums are fetched only for the first album seen from that artist.
            if (!seenArtistIds.add(artistId)) continue

            val allTracks = runSafely { repository.fetchAlbums(artistId) } ?: continue
            // Names match after trimming and lowercasing, so " Live " matches "live".
            val target = album.name.trim().lowercase()
            for (dup in allTracks) {
                if (dup.name.trim().lowercase() != target) continue
                if (dup.id in scanAlbumIds) continue
                scanAlbumIds.add(dup.id)
            }
        }

        return resolvedAlbums to scanTracks
    }

    /** Plans the recheck of a single finding from the fetched albums and tracks. */
    private fun buildResultPlan(
        status: LibraryDoctorFinding,
        trackIds: List<String>,
        scanAlbums: List<Album>,
        scanTracks: List<Track>,
    ): LibraryDoctorRecheck = LibraryDoctorRecheckPlanner.planFromFinding(
        status,
        trackIds,
        scanAlbums,
        scanTracks,
    )

    /** Plans a full rescan from the fetched albums and tracks. */
    private fun buildResultPlan(
        scanAlbums: List<Album>,
        scanTracks: List<Track>,
    ): LibraryDoctorRecheck = LibraryDoctorRecheckPlanner.planFromAlbums(
        scanAlbums,
        scanTracks,
    )

    /** Runs [block]; cancellation is rethrown, any other failure yields null. */
    private suspend fun <T> runSafely(block: suspend () -> T): T? =
        try { block() } catch (cancellation: CancellationException) { throw cancellation } catch (_: Exception) { null }

    companion object
}
