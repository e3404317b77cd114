package app.renlevo.android.api.sync

import app.renlevo.android.api.RetryPolicy
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumWithTracks
import app.renlevo.android.model.Artist
import app.renlevo.android.model.ArtistWithAlbums
import app.renlevo.android.model.Genre
import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.Track
import app.renlevo.android.model.offline.ListMerger
import app.renlevo.android.model.offline.OfflineHomeShelves
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Library queries against the local index store, combined with remote fetches.
 *
 * Detail lookups try the remote source with a timeout and fall back to the local store;
 * search merges local and remote results.
 */
class LibraryRepository(
    val api: LibraryIndexStore,
    private val key: String,
    private val connectivityCheck: () -> Boolean = { false },
    /** When set, remote paging queries are skipped and fetched album tracks are written back to the store */
    private val offlineMode: Boolean = true,
    private val timeoutMillis: Long = 4000L
) {
    suspend fun loadArtists(includedLibraries: List<String>): List<Artist> =
        api.getArtists(includedLibraries).orEmpty()

    suspend fun loadAlbums(offset: Int, limit: Int, includedLibraries: List<String>): List<Album> =
        api.getAlbumsPage(offset, limit, includedLibraries).orEmpty()

    suspend fun loadTracks(offset: Int, limit: Int, includedLibraries: List<String>): List<Track> =
        api.getSongsPage(offset, limit, includedLibraries).orEmpty()

    // A null sync result becomes empty shelves, so callers never receive null.
    suspend fun fetchSelection(
        albumIds: Set<String>,
        artistIds: Set<String>,
        playlistIds: List<String>,
        randomSongUuids: List<String>
    ): OfflineHomeShelves =
        api.sync(albumIds, artistIds, playlistIds, randomSongUuids) ?: OfflineHomeShelves.Empty

    /** Returns null in offline mode */
    suspend fun loadAlbumsPage(artistId: String, offset: Int, limit: Int, includedLibraries: List<String>): List<Album>? {
        // Null, unlike an empty list, tells the caller that remote paging was skipped.
        if (offlineMode) return null
        return api.getArtistAlbumsPage(artistId, offset, limit, includedLibraries)
    }

    /** Returns null in offline mode */
    suspend fun loadTracksPage(randomUuid: String, offset: Int, limit: Int, includedLibraries: List<String>): List<Track>? {
        if (offlineMode) return null
        return api.getGenreTracksPage(randomUuid, offset, limit, includedLibraries)
    }

    suspend fun loadGenres(includedLibraries: List<String>): List<Genre>? {
        if (offlineMode) return null
        return api.getGenres(includedLibraries)
    }

    /** Album detail: remote first, storing the fetched tracks in offline mode; falls back to the local store */
    suspend fun loadAlbumWithTracks(albumId: String, online: suspend () -> AlbumWithTracks): AlbumWithTracks? =
        withTimeoutFallback(
            fetch = { online().also { if (offlineMode) api.updateSongs(it.tracks) } },
            local = { api.getAlbumWithTracks(albumId) }
        )

    suspend fun loadArtistWithAlbums(artistId: String, includedLibraries: List<String>, online: suspend () -> ArtistWithAlbums): ArtistWithAlbums? =
        withTimeoutFallback(
            fetch = { online() },
            local = { api.getArtistWithAlbums(artistId, includedLibraries) }
        )

    /** Search merges local and remote results by id; the local results stand alone if the remote search fails */
    suspend fun search(
        includedLibraries: List<String>,
        online: suspend () -> SearchResults
    ): SearchResults {
        // With no local results, the remote search runs alone and its failures reach the caller.
        val local = api.search(includedLibraries) ?: return online()
        val remote = try {
            online()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return local
        }
        // Entries are combined by id per category, so an item found both locally and remotely
        // appears once.
        return SearchResults(
            artists = ListMerger
                .unionBy(local.artists, remote.artists) { it.id },
            albums = ListMerger
                .unionBy(local.albums, remote.albums) { it.id },
            tracks = ListMerger
                .unionBy(local.tracks, remote.tracks) { it.id }
        )
    }

    /**
     * Uses the local result first when [connectivityCheck] holds. Otherwise fetches remotely with a timeout;
     * on timeout or a retryable failure the local result is used, and when there is none the timed-out
     * fetch is awaited or the failure is rethrown.
     */
    suspend fun <T> withTimeoutFallback(
        fetch: suspend () -> T,
        local: suspend () -> T?
    ): T {
        // With the default check, which is always false, the local result is never tried before
        // the remote fetch.
        if (connectivityCheck()) {
            local()?.let { return it }
        }
        // Detached from the caller's job so that the fetch can outlive the timeout
        val request: Deferred<Outcome<T>> = CoroutineScope(coroutineContext.minusKey(Job)).async {
            try {
                Outcome.Value(fetch())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Outcome.Failed(e)
            }
        }
        try {
            return when (val outcome = withTimeoutOrNull(timeoutMillis) { request.await() }) {
                is Outcome.Value -> outcome.value
                is Outcome.Failed -> {
                    // Only retryable failures may fall back to the local result; any other failure
                    // is rethrown even when local data exists.
                    if (RetryPolicy.isRetryable(outcome.error)) {
                        local() ?: throw outcome.error
                    } else {
                        throw outcome.error
                    }
                }
                // On timeout the local result is preferred; only when there is none is the same
                // fetch awaited again, now with no time limit.
                null -> local() ?: when (val late = request.await()) {
                    is Outcome.Value -> late.value
                    is Outcome.Failed -> throw late.error
                }
            }
        } finally {
            // A detached fetch is not cancelled with the caller, so it is cancelled here whenever
            // this call leaves before it finishes, including on the caller's own cancellation.
            if (!request.isCompleted) request.cancel()
        }
    }

    // Failures are returned as values, so the timed await and the late await both get the error
    // and decide whether to rethrow it.
    private sealed interface Outcome<out T> {
        data class Failed(val error: Throwable) : Outcome<Nothing>

        data class Value<T>(val value: T) : Outcome<T>
    }
}
