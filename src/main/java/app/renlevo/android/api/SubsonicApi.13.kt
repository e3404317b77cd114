/*
 * Sends playlist edits and searches to a music server and offers a static connection test.
 * Playlist edits send an updatePlaylist request through fetchRawResponse and then emit a refresh
 * for that playlist on MessageBus. Every search goes through search, which may count itself on a
 * ProgressTracker found in the coroutine context. It then goes to searchWithLimiter, which caches
 * through a SearchCacheHolder in the context when one exists and otherwise calls searchCached
 * directly.
 */
package app.renlevo.android.api

import app.renlevo.android.model.Artist
import app.renlevo.android.model.ProgressTracker
import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.SessionTracker
import app.renlevo.android.model.TimerInputValidator
import app.renlevo.android.model.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import kotlin.coroutines.coroutineContext

class SubsonicApi {

    private val serverConfig: ServerConfig
    private val http: OkHttpClient
    private val baseUrl: String
    private val sessionTracker: SessionTracker
    private val support: ApiSupport
    private val username: String
    private val password: String
    private val json: Json
    private val mutex: Mutex
    @Volatile
    private var apiKeyChecked: Boolean? = null
    private var apiKeySupported: Boolean? = null
    @Volatile
    private var openSubsonicSupported: Boolean? = null

    suspend fun removeSongsFromPlaylist(playlistId: String, songIndexes: List<Int>) {
        // An empty list returns early, so no request is sent and no refresh is emitted.
        if (songIndexes.isEmpty()) return
        val params = mapOf("playlistId" to playlistId)
        // Indexes are sent highest first, so [1, 4, 2] becomes 4, 2, 1. They go in extra as
        // repeated songIndexToRemove pairs because a map cannot hold the same key twice.
        val extra = songIndexes.sortedDescending().map { "songIndexToRemove" to it.toString() }
        fetchRawResponse("updatePlaylist", params, extra)
        MessageBus.emitRefresh(playlistId)
    }

    suspend fun updatePlaylist(playlistId: String, comment: String?, isPublic: Boolean?, songIdsToAdd: List<String>, songIndexesToRemove: List<Int>) {
        // A null comment or isPublic leaves that parameter out of the request entirely.
        val params = buildMap {
            put("playlistId", playlistId)
            if (comment != null) put("comment", comment)
            if (isPublic != null) put("public", isPublic.toString())
        }
        // Song additions come before removals in the repeated parameters, and removals are sorted
        // high to low as in removeSongsFromPlaylist.
        val extra = songIdsToAdd.map { "songIdToAdd" to it } +
                    songIndexesToRemove.sortedDescending().map { "songIndexToRemove" to it.toString() }
        fetchRawResponse("updatePlaylist", params, extra)
        // The refresh is only emitted after the request returns, so an exception from
        // fetchRawResponse skips it.
        MessageBus.emitRefresh(playlistId)
    }

    suspend fun searchAll(query: String, musicFolderIds: List<String>): SearchResults {
        // forceLimiter makes this search count on the progress tracker whatever the query
        // validator decides.
        return search(query = query, artistCount = 10, albumCount = 10, songCount = 10, musicFolderIds = musicFolderIds, forceLimiter = true)
    }

    suspend fun searchTracks(query: String, songCount: Int = 50, musicFolderIds: List<String> = emptyList()): List<Track> {
        // With zero artists and albums requested, only the track list is returned.
        return search(query, artistCount = 0, albumCount = 0, songCount = songCount, musicFolderIds = musicFolderIds).tracks
    }

    suspend fun searchArtists(query: String, musicFolderIds: List<String>): List<Artist> {
        return search(query, artistCount = 10, albumCount = 0, songCount = 0, musicFolderIds = musicFolderIds).artists
    }

    suspend fun search(query: String, artistCount: Int = 10, albumCount: Int = 30, songCount: Int = 30, musicFolderId: String? = null, songOffset: Int = 0, musicFolderIds: List<String> = emptyList(), skipLimiter: Boolean = false, artistOffset: Int = 0, albumOffset: Int = 0, forceLimiter: Boolean = false): SearchResults {
        // Progress is only tracked for searches that go through the limiter
        val counter = if (!skipLimiter && (forceLimiter || TimerInputValidator.instance.isSingleShortValue(query, artistCount, albumCount, songCount))) {
            coroutineContext[ProgressTracker.Key]
        } else null
        // The total is raised before the request and markDone runs in finally, so each counted
        // search is finished once even when it throws. The counter is null when skipLimiter is
        // set, when neither condition holds, or when the context has no ProgressTracker.
        counter?.addTotal(1)
        try {
            return searchWithLimiter(query, artistCount, albumCount, songCount, musicFolderId, songOffset, musicFolderIds, skipLimiter, artistOffset, albumOffset, forceLimiter)
        } finally {
            counter?.markDone()
        }
    }

    private suspend fun searchWithLimiter(query: String, artistCount: Int, albumCount: Int, songCount: Int, musicFolderId: String?, songOffset: Int, musicFolderIds: List<String>, skipLimiter: Boolean, artistOffset: Int, albumOffset: Int, forceLimiter: Boolean): SearchResults {
        var holder = coroutineContext[SearchCacheHolder.KEY]
        // Without a holder in the context, nothing is cached and every call hits searchCached.
        if (holder == null) return searchCached(query = query, artistCount = artistCount, albumCount = albumCount, songCount = songCount, musicFolderId = musicFolderId, songOffset = songOffset, musicFolderIds = musicFolderIds, skipLimiter = skipLimiter, artistOffset = artistOffset, albumOffset = albumOffset, forceLimiter = forceLimiter)

        // The cache key leaves out the limiter flags
        val songs = SearchCacheHolder.SearchKey(this, query, artistCount, albumCount, songCount, musicFolderId, songOffset, musicFolderIds, artistOffset, albumOffset)
        // The key includes this instance, so two SubsonicApi objects never share entries. The
        // flags skipLimiter and forceLimiter only reach the loader, so whichever call loads a key
        // first decides the cached result.
        return holder.searchCache.getOrLoad(songs) {
            searchCached(query, artistCount, albumCount, songCount, musicFolderId, songOffset, musicFolderIds, skipLimiter, albumOffset = albumOffset, artistOffset = artistOffset, requireOffline = forceLimiter)
        }
    }

    companion object {
        suspend fun testConnection(serverUrl: String, client: OkHttpClient): Boolean {
            // The probe runs on the IO dispatcher, and being in the companion it needs no
            // configured instance.
            return withContext(Dispatchers.IO) {
                ApiKeySupportProbe(serverUrl, client).execute(this)
            }
        }
    }
}
