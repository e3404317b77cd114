package app.renlevo.desktop.data

import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackDeduper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

class DesktopDownloads {
    object NullProvider : () -> Nothing? {
        fun nothing(): Nothing? = null

        override fun invoke(): Nothing? = nothing()
    }

    object TrackDiscarder : (Track) -> Nothing? {
        fun discardTrack(track: Track): Nothing? = null

        override fun invoke(track: Track): Nothing? = discardTrack(track)
    }

    object NullFallback : () -> Nothing? {
        fun nothing(): Nothing? = null

        override fun invoke(): Nothing? = nothing()
    }

    class BatchDownloadJob(
        private val list: List<Track>,
        private val downloads: DesktopDownloads,
    ) {
        suspend fun runWith(scope: CoroutineScope): Int {
            // Deduplicating by id means each track is downloaded at most once per batch; an empty
            // list returns 0 before any batch is started.
            val tracks = TrackDeduper.distinctById(list)
            if (tracks.isEmpty()) {
                return 0
            }
            // Checked before startBatch, so a refused batch leaves no batch state behind.
            if (!downloads.isAudioRootAvailable()) {
                System.err.println("[RenleVo] batch refused: download folder not available")
                return 0
            }
            val batch = downloads.startBatch(tracks)
            val deferred = tracks.map { track ->
                scope.async {
                    // Skipped tracks return false and count as not successful.
                    if (downloads.isPausedNow() || downloads.inFlightIds().contains(track.id)) {
                        return@async false
                    }
                    val success = downloads.downloadTrack(track)
                    // If the id is in flight after the download, the result is dropped: not marked
                    // done, no failure reason, not counted.
                    if (downloads.inFlightIds().contains(track.id)) {
                        return@async false
                    }
                    if (!success) {
                        batch.setFailureReason(track.title)
                    }
                    downloads.markTrackDone(track, success)
                    success
                }
            }
            val results = deferred.awaitAll()
            val successCount = results.count { it }
            downloads.logBatchResult(batch, tracks, successCount)
            downloads.unpause()
            val completed = downloads.completeBatch(batch)
            // The active flag clears only when no ids remain active and the batch completed.
            if (downloads.activeIds.value.isEmpty() && completed) {
                downloads.setActiveFlag(false)
            }
            downloads.updateSemaphore()
            return successCount
        }
    }

    class DownloadedAtComparator : Comparator<DownloadRecord> {
        /**
         * Ascending, so earlier downloads sort first.
         */
        override fun compare(o: DownloadRecord, o1: DownloadRecord): Int =
            compareValues(o.downloadedAtMs, o1.downloadedAtMs)
    }
}
