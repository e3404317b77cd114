/*
 * Loads pages of tracks and decodes search results from a server that answers with a
 * "subsonic-response" JSON envelope. loadTracks turns an offset and limit into a page. It then
 * either hands the whole load to the api from createApi when needsSync() holds, or runs one
 * song-only search per folder through searchCached. searchCached sends the request through search,
 * putting some calls behind a mutex shared by the instance, then maps the decoded artists, albums
 * and songs into SearchResults. The companion's testConnection checks a server without needing an
 * instance.
 */
package app.renlevo.android.api

import app.renlevo.android.api.dto.SearchResult3Payload
import app.renlevo.android.api.mapping.toAlbum
import app.renlevo.android.api.mapping.toArtist
import app.renlevo.android.api.mapping.toTrack
import app.renlevo.android.model.AllSongsPaging
import app.renlevo.android.model.QueryNormalizer
import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.SessionTracker
import app.renlevo.android.model.TimerInputValidator
import app.renlevo.android.model.Track
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient

class SubsonicApi(
    private val httpClient: OkHttpClient,
    private val serverConfig: SessionTracker,
) {
    private val baseUrl: String
    private val clientConfig: ClientConfig
    private val username: String
    private val password: String

    private val json: Json

    /**
     * Shared by every searchCached call on this instance; only searches where lockNeeded holds
     * take it, so those run one at a time while the rest proceed unlocked.
     */
    private val mutex: Mutex

    @Volatile
    private var authenticated: Boolean? = null

    private var availabilityOverride: Boolean? = null

    @Volatile
    private var cached: Boolean? = null

    private val pageSize: Int

    private val lazyValue: Lazy<*>

    @Volatile
    private var closed = false

    /**
     * Loads one page of tracks, across every folder in [folderIds] when any are given,
     * without duplicate track ids.
     */
    suspend fun loadTracks(
        offset: Int,
        limit: Int,
        folderIds: List<String>,
    ): List<Track> {
        // Every branch below uses the song offset and count from this page, not the raw offset and
        // limit.
        val page = AllSongsPaging.firstPage(offset, limit)
        // When needsSync() holds, the page and folder list go to the api from createApi, and the
        // search path here is skipped.
        return if (needsSync()) {
            createApi().loadTracks(page.songOffset, page.songCount, folderIds)
        } else if (folderIds.isEmpty()) {
            // An empty folder list means a single search with no folder filter, not an empty
            // result.
            fetchTracksFor(page, null)
        } else {
            // Aggregate each configured folder; a single folder's failure doesn't empty the whole load.
            folderIds.flatMap {
                // Cancellation is rethrown so the caller's coroutine still stops; any other error
                // becomes an empty list for that folder. Each folder gets the same offset and
                // count, so two folders can return up to twice songCount tracks before distinctBy
                // keeps the first track seen for each id.
                runCatching { fetchTracksFor(page, it) }.getOrElse { e -> if (e is CancellationException) throw e else emptyList() }
            }.distinctBy { it.id }
        }
    }

    private suspend fun fetchTracksFor(
        page: AllSongsPaging.AllSongsPage,
        folderId: String?,
    ): List<Track> {
        return coroutineScope {
            // An empty query with zero artists and zero albums asks only for songs, paged by
            // songOffset and songCount; awaiting inside coroutineScope lets a failure reach the
            // caller.
            val searchDeferred = async { searchCached("", 0, 0, page.songCount, folderId, page.songOffset) }
            searchDeferred.await().songs
        }
    }

    private suspend fun searchCached(
        query: String,
        artistCount: Int,
        albumCount: Int,
        songCount: Int,
        folderId: String?,
        songOffset: Int,
        folderIds: List<String> = emptyList(),
        skipCache: Boolean = false,
        albumOffset: Int = 0,
        artistOffset: Int = 0,
        requireOffline: Boolean = false,
    ): SearchResults {
        // The normalized query is sent to the server; the lock check uses the raw query.
        val foldedSongQuery = if (needsSync()) QueryNormalizer.normalize(query) else query
        // skipCache turns locking off even when requireOffline is set; otherwise either
        // requireOffline or the validator's check on the raw query and counts sends the call
        // through the mutex.
        val lockNeeded = !skipCache &&
            (requireOffline || TimerInputValidator.instance.isSingleShortValue(query, artistCount, albumCount, songCount))
        val rawJson =
            if (lockNeeded) {
                // The lock is held for the whole request, so concurrent locked searches wait for
                // each other.
                mutex.withLock {
                    search(
                        folderIds = folderIds,
                        folderId = folderId,
                        query = foldedSongQuery,
                        artistCount = artistCount,
                        albumCount = albumCount,
                        songCount = songCount,
                        songOffset = songOffset,
                        albumOffset = albumOffset,
                        artistOffset = artistOffset,
                    )
                }
            } else {
                search(
                    folderIds = folderIds,
                    folderId = folderId,
                    query = foldedSongQuery,
                    artistCount = artistCount,
                    albumCount = albumCount,
                    songCount = songCount,
                    songOffset = songOffset,
                    albumOffset = albumOffset,
                    artistOffset = artistOffset,
                )
            }
        // Decoding runs on Dispatchers.Default, off the caller's dispatcher.
        val srResult =
            withContext(Dispatchers.Default) {
                try {
                    // jsonObject throws IllegalArgumentException when the body or envelope is not
                    // a JSON object; a missing "subsonic-response" key gives null and ends in the
                    // cause-less ApiException below.
                    val subsonicResponse = json.parseToJsonElement(rawJson).jsonObject["subsonic-response"]?.jsonObject
                    subsonicResponse?.let { json.decodeFromJsonElement(SearchResult3Payload.serializer(), it) }
                        ?: throw ApiError.ApiException()
                } catch (e: kotlinx.serialization.SerializationException) {
                    // Malformed JSON is wrapped with its cause, so callers get the same
                    // ApiError.ApiException type as for a missing envelope.
                    throw ApiError.ApiException(e)
                } catch (e: IllegalArgumentException) {
                    throw ApiError.ApiException(e)
                }
            }
        val payload = srResult.searchResult3
        // Each list is mapped in the order the server sent it; an empty list in the payload stays
        // empty.
        val artists = payload.artist.map { it.toArtist() }
        val albums = payload.album.map { it.toAlbum() }
        val tracks = payload.song.map { it.toTrack() }
        return SearchResults(artists = artists, albums = albums, songs = tracks)
    }

    companion object {
        suspend fun testConnection(
            serverUrl: String,
            httpClient: OkHttpClient,
        ): Boolean =
            withContext(Dispatchers.IO) {
                // Runs on Dispatchers.IO and needs only the URL and client, so a server can be
                // checked before any SubsonicApi exists.
                ApiKeySupportProbe(serverUrl = serverUrl, httpClient = httpClient).probe()
            }
    }
}
