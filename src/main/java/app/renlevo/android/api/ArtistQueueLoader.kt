/*
 * Queues the tracks of an artist's albums: queueArtistPlay fetches the album list, lets the artist
 * pick albums and passes them to queueAlbums. queueAlbums deduplicates the albums, loads each kept
 * album's tracks concurrently and merges the results through AlbumMerger. Loads are retried once,
 * and a cancellation is rethrown so it still propagates. A ProgressTracker in the coroutine
 * context, if any, gets the album total up front and one markDone per album.
 */
package app.renlevo.android.api

import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumMerger
import app.renlevo.android.model.QueuedArtist
import app.renlevo.android.model.ProgressTracker
import app.renlevo.android.model.Track
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

object ArtistQueueLoader {
    suspend fun queueArtistPlay(
        artistId: String,
        artist: QueuedArtist,
        fetchAlbums: suspend () -> List<Album>?,
        concurrency: Int = 6,
        log: (String) -> Unit = ::printStatus,
        loadTracks: suspend (String) -> List<Track>,
    ): AlbumMerger.Result {
        // Up to two attempts; the first successful result is kept.
        var albums: List<Album>? = null
        for (attempt in 0 until 2) {
            try {
                albums = fetchAlbums()
                break
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
            }
        }
        // A null from fetchAlbums ends the loop after one attempt and is reported with the same
        // message. The caller then gets an empty result.
        if (albums == null) {
            log("[artist-queue] ARTIST_QUEUE list_play artist_id=$artistId getArtist failed twice")
            return AlbumMerger.Result(emptyList())
        }
        val selectedAlbums = artist.selectAlbums(albums)
        return queueAlbums(selectedAlbums, concurrency = concurrency, log = log, loadTracks = loadTracks)
    }

    suspend fun queueAlbums(
        albums: List<Album>,
        concurrency: Int = 6,
        log: (String) -> Unit = ::printMessage,
        loadTracks: suspend (String) -> List<Track>,
    ): AlbumMerger.Result {
        val uniqueAlbums = AlbumMerger.dedupeAlbums(albums)
        val progress = coroutineContext[ProgressTracker.Key]
        progress?.addTotal(uniqueAlbums.kept.size)
        val albumTracks = ConcurrentMapper.mapConcurrently(uniqueAlbums.kept, concurrency) { album ->
            try {
                TrackResult(loadArtistTracks(album.id, loadTracks))
            } finally {
                progress?.markDone()
            }
        }.map { it.tracks }
        val result = AlbumMerger.mergeTracksByAlbum(
            uniqueAlbums.kept,
            uniqueAlbums.collapsedIds,
            albumTracks,
        )
        if (result.failedAlbumIds.isNotEmpty() || result.collapsedAlbumIds.isNotEmpty()) {
            val failed = result.failedAlbumIds.joinToString(",")
            val collapsed = result.collapsedAlbumIds.joinToString(",")
            // Failed albums are subtracted from the kept count, so 10 kept with 2 failed logs
            // queued=8. The albums= field reports the count before deduplication.
            val queued = uniqueAlbums.kept.size - result.failedAlbumIds.size
            log("[artist-queue] ARTIST_QUEUE albums=${albums.size} queued=$queued failed=$failed collapsed=$collapsed tracks=${result.tracks.size}")
        }
        return result
    }

    suspend fun loadArtistTracks(
        artistId: String,
        loader: suspend (String) -> List<Track>,
    ): List<Track>? {
        // Two attempts; null when both fail.
        repeat(2) {
            try {
                return loader(artistId)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
            }
        }
        // Reached only when both attempts threw an exception other than a cancellation.
        return null
    }

    private fun printMessage(message: String) {
        println(message)
    }

    private fun printStatus(message: String) {
        println(message)
    }

    private class TrackResult(val tracks: List<Track>?)
}
