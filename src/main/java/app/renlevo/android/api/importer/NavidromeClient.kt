/*
 * Adapts a Navidrome server to the import source interface. Tracks, play submission, stars and
 * playlists go through SubsonicApi, while the player list and the stored play history are read
 * through the optional native connection. findMatch runs a fixed chain of checks: offline state,
 * connection and insecure flag, URL, ping, then session. It then reads the players up to twice,
 * switching forwarding off on the listed players between the two reads. Several reads turn
 * failures into null, false or an empty set, but rethrow CancellationException so coroutine
 * cancellation still stops the work.
 */
package app.renlevo.android.api.importer

import app.renlevo.android.api.ApiErrors
import app.renlevo.android.api.Blocking
import app.renlevo.android.api.StarKind
import app.renlevo.android.api.importer.ImportStatus as ForwardingStatus
import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.api.TrackSearchClient
import app.renlevo.android.api.librarydoctor.LibraryDoctorClient
import app.renlevo.android.api.librarydoctor.NavidromeApi2
import app.renlevo.android.model.BatchPager
import app.renlevo.android.model.Track
import app.renlevo.android.model.historyimport.ImportStatus
import app.renlevo.android.model.historyimport.PlannedScrobble
import app.renlevo.android.model.historyimport.ServerPlayStamp
import app.renlevo.android.model.historyimport.StarredIds
import app.renlevo.android.model.historyimport.UnavailableReason

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * [ImportSource] backed by a Navidrome server: Subsonic calls go through
 * [SubsonicApi], player and play-history calls through the native connection.
 */
class NavidromeClient(
    private val subsonic: SubsonicApi,
    private val connection: LibraryDoctorClient?,
    private val username: String,
    private val allowInsecureConnection: Boolean,
    private val isOffline: () -> Boolean = { Blocking.isBlocked() },
) : ImportSource {

    // Two clients built on the same SubsonicApi report the same name.
    override val sourceName: String get() = subsonic.cacheKey

    override suspend fun loadTracks(): List<Track> {
        val search = TrackSearchClient(subsonic)
        val result = mutableListOf<Track>()
        // The page size here and the request limit below are both 500, so change them together.
        val pager = BatchPager(pageSize = 500)
        var offset = 0
        // Page through the whole song set, not just a first page.
        while (true) {
            // Throws when the coroutine has been cancelled, so a cancelled load stops between
            // pages instead of fetching the rest.
            coroutineContext.ensureActive()
            val page = search.loadTracks(offset, 500, emptyList())
            result.addAll(pager.dedupeBy(page) { it.id })
            if (pager.isReachedEnd) break
            // The offset advances by the raw page size, not the deduplicated count. A page of 500
            // rows with 3 duplicates adds 497 tracks but still moves the offset by 500.
            offset += page.size
        }
        return result
    }

    override suspend fun findMatch(importId: String): ImportStatus {
        // The order of these checks decides which reason is reported when several apply.
        if (isOffline()) return fail(UnavailableReason.OFFLINE)
        val connection = connection
        // When insecure connections are allowed, the result is NEEDS_PASSWORD even if a connection
        // exists.
        if (allowInsecureConnection || connection == null)
            return fail(UnavailableReason.NEEDS_PASSWORD)
        // A base URL that cannot be parsed counts the same as a disallowed one.
        val url = subsonic.baseUrl.toHttpUrlOrNull()
        if (url == null || !NavidromeApi2.isAllowedUrl(url))
            return fail(UnavailableReason.NEEDS_SECURE_CONNECTION)

        if (!pingSilently(importId)) return fail(UnavailableReason.SERVER_ERROR)
        if (!connection.hasSession()) return fail(UnavailableReason.NOT_NAVIDROME)
        // Two passes: after forwarding was switched off, the players are read
        // and checked once more.
        repeat(2) {
            // Since repeat is inline, each return here leaves findMatch itself, not just the
            // current pass.
            val tracks = listPlaylistTracks(connection) ?: return fail(UnavailableReason.SERVER_ERROR)

            val status = PlayerApi.findPlayerIds(tracks, username, importId)
            when (status) {
                ForwardingStatus.Ready -> return ImportStatus.Ready
                ForwardingStatus.Missing -> return fail(UnavailableReason.SERVER_ERROR)
                is ForwardingStatus.Disable -> {
                    // The index is 1 on the second pass, so forwarding is switched off at most
                    // once before giving up.
                    if (it > 0) return fail(UnavailableReason.FORWARDING_STILL_ON)
                    // Switch forwarding off on every listed player.
                    for (t in tracks.filter { status.ids.contains(it.id) }) {
                        val json = PlayerApi.toUpdateJson(t)
                        // Each player gets its own update request, built with the CSRF token that
                        // requestWithRetry supplies. A null reply stops the whole check.
                        connection.requestWithRetry { csrf ->
                            PlayerApi.buildUpdateRequest(subsonic.baseUrl, t.id, json, csrf)
                        } ?: return fail(UnavailableReason.FORWARDING_STILL_ON)
                    }
                    // The server is pinged again after the updates, before the players are read a
                    // second time.
                    if (!pingSilently(importId)) {
                        return fail(UnavailableReason.SERVER_ERROR)
                    }
                }
            }
        }
        // Fallback for when both passes end without returning a status.
        return fail(UnavailableReason.FORWARDING_STILL_ON)
    }

    override suspend fun saveEntries(newEntries: List<PlannedScrobble>, importId: String) {
        // Each planned entry becomes a pair of song id and time in milliseconds, sent under the
        // given import id.
        subsonic.submitPlayHistory(newEntries.map { it.songId to it.timeMilliseconds }, importId)
    }

    // null when offline, without a connection, or when the server gives no
    // answer; submission times come back in milliseconds.
    override suspend fun loadEntriesBetween(startMs: Long, endMs: Long): List<ServerPlayStamp>? {
        if (isOffline()) return null
        val connection = connection ?: return null
        val rows = connection.fetchSummaries(startMs, endMs) ?: return null
        // Seconds become milliseconds; for example, 90 becomes 90000.
        return rows.map { ServerPlayStamp(it.songId, it.submissionTime * 1000) }
    }

    // Failure gives null rather than empty sets, so callers can tell an unknown state from having
    // no stars.
    override suspend fun loadStarredIds(): StarredIds? = try {
        val starred = subsonic.search()
        StarredIds(
            starred.tracks.mapTo(HashSet()) { it.id },
            starred.albums.mapTo(HashSet()) { it.id },
            starred.artists.mapTo(HashSet()) { it.id },
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }

    override suspend fun star(entityId: String, entityType: StarKind) {
        subsonic.starItems(entityId, entityType)
    }

    // Any failure gives an empty set, which looks the same as a server with no playlists.
    override suspend fun listPlaylistNames(): Set<String> = try {
        subsonic.fetchPlaylists().mapTo(HashSet()) { it.name }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        emptySet()
    }

    // Create the playlist; when that gives no id, look for the single playlist
    // of that name owned by this user or by no one.
    override suspend fun createPlaylist(entityName: String, ids: List<String>): String? {
        // Only RequestFailed is turned into null here; other exceptions from creation propagate.
        val created = try {
            subsonic.createPlaylist(entityName, ids)
        } catch (e: ApiErrors.RequestFailed) {
            null
        }
        // An empty id counts as no id and falls through to the lookup.
        if (!created.isNullOrEmpty()) return created
        val playlists = try {
            subsonic.fetchPlaylists()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return null
        }
        // The name must match exactly, while the owner is compared ignoring case, and an empty or
        // missing owner also qualifies.
        val owned = playlists.filter {
            it.name == entityName &&
                (it.owner.isNullOrEmpty() || it.owner.equals(username, ignoreCase = true))
        }
        // Zero or several matches give null. For example, two same-named playlists of this user
        // are never guessed between.
        return owned.singleOrNull()?.id?.takeIf { it.isNotEmpty() }
    }

    override suspend fun addToPlaylist(playlistId: String, songIds: List<String>) {
        subsonic.addTracksToPlaylist(playlistId, songIds)
    }

    override suspend fun isImported(importId: String): Boolean {
        val connection = connection ?: return false
        val tracks = listPlaylistTracks(connection) ?: return false
        // True only when the player check reports Ready; a missing connection or an unread player
        // list gives false.
        return PlayerApi.findPlayerIds(tracks, username, importId) == ForwardingStatus.Ready
    }

    // Reads the server's players through the native connection; null when no
    // answer came back.
    private suspend fun listPlaylistTracks(connection: LibraryDoctorClient): List<NavidromePlayerRow>? =
        connection.requestWithRetry { csrf -> PlayerApi.buildListRequest(subsonic.baseUrl, csrf) }
            ?.let(PlayerApi::parsePlayers)

    /** True when [SubsonicApi.ping] succeeds; cancellation still propagates. */
    private suspend fun pingSilently(importId: String): Boolean =
        try {
            subsonic.ping(importId)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }

    private fun fail(reason: UnavailableReason): ImportStatus.Unavailable = ImportStatus.Unavailable(reason)
}
