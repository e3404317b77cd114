package app.renlevo.android.api.librarydoctor

import app.renlevo.android.api.Blocking
import app.renlevo.android.model.Album
import app.renlevo.android.model.CatalogApi
import app.renlevo.android.model.NavidromeAlbumPage
import app.renlevo.android.model.PasswordCodec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import okhttp3.OkHttpClient

/**
 * Library catalog / doctor client.
 *
 * Logs in once to obtain a session token (following a limited number of allowed
 * redirects), then runs every query with that token and logs in again once on 401.
 */
class LibraryDoctorClient(
    private val baseUrl: String,
    private val username: String,
    private val password: String,
    okHttp: OkHttpClient,
    private val customHeaders: Map<String, String> = emptyMap(),
    /** Offline flag, checked on each request. */
    private val offline: () -> Boolean = { Blocking.isBlocked() },
) : CatalogApi {
    // Redirects are never followed automatically, so a 3xx on a query ends up as a non-200
    // failure. Login redirects are followed by hand in obtainToken, and only to allowed URLs.
    private val httpClient = okHttp.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    // Cached session token shared by every call. It is read and written only under lock.
    private var token: String? = null
    // Once set, obtainToken returns null without touching the network. Nothing in this class ever
    // clears it.
    private var tokenExhausted = false
    private val lock = Any()

    /**
     * Requests the track ids of an album. Null on error.
     */
    override suspend fun getTrackIdsByAlbum(albumId: String): Map<String, List<String>>? {
        val body = requestWithReauth { token -> NavidromeApi.getAlbumRequest(baseUrl, albumId, token) }
        return body?.let { NavidromeApi.parseTagsResponse(it) }
    }

    /**
     * Requests a filtered, sorted album list. Returns null on any error.
     */
    override suspend fun getAlbums(sortBy: String, order: String, filter: String?, offset: Int, count: Int): List<Album>? {
        val body = requestWithReauth { token ->
            NavidromeApi.getFilteredAlbumsRequest(baseUrl, sortBy, order, filter, offset, count, token)
        }
        return body?.let { NavidromeApi.parseAlbums(it) }?.rows?.map { it.toAlbum() }
    }

    /**
     * Requests one page of an artist's albums. Returns null on any error.
     */
    override suspend fun getArtistAlbums(artistId: String?, offset: Int, count: Int): NavidromeAlbumPage? {
        val body = requestWithReauth { token ->
            NavidromeApi.getAlbumListRequest(baseUrl, artistId, offset, count, token)
        }
        return body?.let { NavidromeApi.parseAlbums(it) }
    }

    /**
     * Builds a request via [build] with the current token and runs it, retrying once
     * with a fresh token on 401. Returns the body (empty if missing) on a successful
     * response, null on any other status or error.
     */
    suspend fun requestWithRetry(build: (String) -> okhttp3.Request?): String? =
        withContext(Dispatchers.IO) {
            if (offline()) return@withContext null
            var t = obtainToken() ?: return@withContext null
            repeat(2) { i ->
                val req = build(t)?.addDefaultHeaders() ?: return@withContext null
                val result = try {
                    httpClient.newCall(req).execute().use { resp ->
                        resp.code to if (resp.isSuccessful) (resp.body?.string() ?: "") else null
                    }
                } catch (e: kotlinx.coroutines.CancellationException) { throw e }
                catch (_: Exception) { return@withContext null }
                val (code, body) = result
                // Only the first attempt re-logs in on 401. A second 401 falls through and returns
                // its null body.
                if (code == 401 && i == 0) {
                    // Clearing the token forces obtainToken to log in again instead of returning
                    // the stale one.
                    synchronized(lock) { token = null }
                    t = obtainToken() ?: return@withContext null; return@repeat
                }
                // Any 2xx counts as success here, and a missing body becomes "". This is unlike
                // requestWithReauth, which requires exactly 200.
                return@withContext body
            }
            null
        }

    /** One explicit auth probe that bypasses the blocked-host fail-closed guard. */
    suspend fun hasSession(): Boolean = withContext(Dispatchers.IO) { obtainToken() != null }

    /** Builds a request via [build] with the current token and runs it, retrying once
     *  with a fresh token on 401. Returns the body on 200; every other status or
     *  transport failure returns null immediately — the token is never rebuilt
     *  outside a 401. */
    private suspend fun requestWithReauth(build: (String) -> okhttp3.Request?): String? =
        withContext(Dispatchers.IO) {
            if (offline()) return@withContext null
            var t = obtainToken() ?: return@withContext null
            repeat(2) { i ->
                val req = build(t)?.addDefaultHeaders() ?: return@withContext null
                val (code, body) = executeRaw(req) ?: return@withContext null
                if (code == 401 && i == 0) {
                    synchronized(lock) { token = null }
                    t = obtainToken() ?: return@withContext null; return@repeat
                }
                // Only an exact 200 with a body counts. A second 401 also lands here and returns
                // null.
                if (code != 200 || body == null) return@withContext null
                return@withContext body
            }
            null
        }

    /**
     * Builds a song id → path map, one request per id.
     * Returns empty map on auth failure.
     */
    suspend fun fetchIdMap(ids: List<String>): Map<String, String> = withContext(Dispatchers.IO) {
        if (ids.isEmpty()) return@withContext emptyMap()
    var t = (if (offline()) null else obtainToken()) ?: return@withContext emptyMap()
        val map = mutableMapOf<String, String>()
        // One re-login covers the whole batch. A later 401 just leaves that id out of the map.
        var retried = false
        for (id in ids) {
            // Cancellation stops the loop and returns the partial map rather than null.
            if (!currentCoroutineContext().isActive) break
            var (path, build401) = tryLogin(id, t)
            if (build401 && !retried) {
                retried = true
                synchronized(lock) { token = null }
                // A failed re-login returns the ids mapped so far.
                t = obtainToken() ?: break
                // The same id is retried once with the fresh token. If it still fails, it is
                // omitted.
                val r = tryLogin(id, t)
                path = r.first
            }
            if (path != null) map[id] = path
        }
        map
    }

    /**
     * Fetches a single page of songs.
     * Returns null on any error.
     */
    suspend fun fetchPage(offset: Int, limit: Int): NavidromeSongPage? = withContext(Dispatchers.IO) {
        if (limit <= 0) return@withContext null
    var t: String = (if (offline()) null else obtainToken()) ?: return@withContext null
        repeat(2) { i ->
            val songListReq = NavidromeApi2.songListRequest(baseUrl, offset, limit, t)?.addDefaultHeaders()
                ?: return@withContext null
            val (code, body) = executeRaw(songListReq)
                ?: return@withContext null
            if (code == 401 && i == 0) {
                synchronized(lock) { token = null }
                t = obtainToken() ?: return@withContext null
                return@repeat
            }
            if (code != 200 || body == null) return@withContext null
            return@withContext NavidromeApi2.parseSongPage(body)
        }
        null
    }

    /**
     * Fetches up to [count] items of the given [type].
     */
    suspend fun fetchItems(type: LibraryResourceType, count: Int): List<LibraryItem>? = withContext(Dispatchers.IO) {
        if (count <= 0) return@withContext null
    var t: String = (if (offline()) null else obtainToken()) ?: return@withContext null
        repeat(2) { retry ->
            val req = NavidromeApi2.topItemsRequest(baseUrl, type, count, t)?.addDefaultHeaders()
                ?: return@withContext null
            val (code, body) = executeRaw(req)
                ?: return@withContext null
            if (code == 401 && retry == 0) {
                synchronized(lock) { token = null }
                t = obtainToken() ?: return@withContext null
                return@repeat
            }
            if (code != 200 || body == null) return@withContext null
            return@withContext NavidromeApi2.parseChartItems(body, type)
        }
        null
    }

    /**
     * Fetches plays between [start] and [end] and attaches song metadata to them.
     *
     * Pages upward by [pageSize] until a short page or [maxCount] rows. null =
     * definitive abort (auth or transport error); nothing partial is returned.
     */
    suspend fun fetchRange(start: Long, end: Long, pageSize: Int = 500, maxCount: Int = 50_000): List<NavidromeServerPlay>? = withContext(Dispatchers.IO) {
        if (start >= end || pageSize <= 0) return@withContext null
        var t = (if (offline()) null else obtainToken()) ?: return@withContext null
        val songs = mutableListOf<NavidromeServerPlay>()
        val idMap = mutableMapOf<String, KeyedItem>()
        var offset = 0
        // One re-login covers the whole paging run. A second 401 on any page aborts with null.
        var retried = false
        // maxCount caps the offset. For example, 500 × 100 pages reaches 50_000 and returns the
        // rows collected so far.
        while (offset < maxCount) {
            if (!currentCoroutineContext().isActive) return@withContext null
            val req = NavidromeApi2.scrobbleRequest(baseUrl, start, end, offset, pageSize, t)?.addDefaultHeaders()
                ?: return@withContext null
            val (code, body) = executeRaw(req) ?: return@withContext null
            if (code == 401 && !retried) {
                retried = true
                synchronized(lock) { token = null }
                t = obtainToken() ?: return@withContext null
                continue   // same offset, fresh token
            }
            if (code != 200 || body == null) return@withContext null

            val raws = NavidromeApi2.parseScrobbles(body) ?: return@withContext null
            // The short-page stop counts raw array elements when the body is a JSON array.
            val rawCount = try {
                (Json.parseToJsonElement(body) as? JsonArray)?.size ?: raws.size
            } catch (_: Exception) { raws.size }

            // Sequential metadata lookup for song ids not seen yet, 100 ids per request.
            for (chunk in raws.map { it.songId }.distinct().filterNot { idMap.containsKey(it) }.chunked(100)) {
                val songsReq = NavidromeApi2.songsByIdsRequest(baseUrl, chunk, t)?.addDefaultHeaders()
                    ?: return@withContext null
                val (sCode, sBody) = executeRaw(songsReq) ?: return@withContext null
                // A 401 on a metadata lookup is not retried and aborts the whole range.
                if (sCode != 200 || sBody == null) return@withContext null
                NavidromeApi2.parseSongs(sBody)?.forEach { idMap[it.key] = it } ?: return@withContext null
            }
            songs.addAll(NavidromeApi2.attachSongs(raws, idMap))
            // Counting raw array elements means rows dropped by parsing do not end paging early. A
            // full last page costs one more, empty request.
            if (rawCount < pageSize) break
            offset += pageSize
        }
        songs
    }

    /**
     * Fetches play rows between [start] and [end] without a song metadata lookup.
     * Returns null on any error, and also when [maxCount] rows are paged without
     * reaching a short page.
     */
    suspend fun fetchSummaries(
        start: Long,
        end: Long,
        pageSize: Int = 500,
        maxCount: Int = 2_000_000,
    ): List<NavidromeScrobbleRow>? = withContext(Dispatchers.IO) {
        if (start >= end || pageSize <= 0) return@withContext null
        var t = (if (offline()) null else obtainToken()) ?: return@withContext null
        val rows = mutableListOf<NavidromeScrobbleRow>()
        var offset = 0
        var retried = false
        while (offset < maxCount) {
            if (!currentCoroutineContext().isActive) return@withContext null
            val request = NavidromeApi2.scrobbleRequest(baseUrl, start, end, offset, pageSize, t)
                ?.addDefaultHeaders() ?: return@withContext null
            val (code, body) = executeRaw(request) ?: return@withContext null
            if (code == 401 && !retried) {
                retried = true
                synchronized(lock) { token = null }
                t = obtainToken() ?: return@withContext null
                continue
            }
            if (code != 200 || body == null) return@withContext null
            val parsed = NavidromeApi2.parseScrobbles(body) ?: return@withContext null
            val rawCount = try {
                (Json.parseToJsonElement(body) as? JsonArray)?.size ?: parsed.size
            } catch (_: Exception) {
                parsed.size
            }
            rows += parsed
            // Rows are returned only after a short page.
            if (rawCount < pageSize) return@withContext rows
            offset += pageSize
        }
        // Reaching maxCount without a short page is treated as failure. With the defaults that is
        // 4000 pages of 500.
        null
    }

    private fun obtainToken(): String? {
        // A cached token is returned as is. An exhausted state fails before any request is made.
        synchronized(lock) { token?.let { return it }; if (tokenExhausted) return null }
        // Without a password no login is tried, and the client stays exhausted from then on.
        if (PasswordCodec.isUnset(password)) {
            synchronized(lock) { tokenExhausted = true }
            return null
        }
        var request = NavidromeApi2.loginRequest(baseUrl, username, password)
            ?.addDefaultHeaders() ?: return null
        // At most 5 hops. Running out of hops, or a transport exception, returns null without
        // marking the client exhausted, so a later call logs in again.
        repeat(5) {
            val r = try { httpClient.newCall(request).execute() }
            catch (_: Exception) { return null }
            try {
                // Only 307/308 are followed. Any other status ends the login: a 200 with a
                // parseable token is cached, and a non-retryable status marks the client
                // exhausted. Other outcomes, such as a 5xx or an unparseable 200, leave state
                // untouched.
                if (r.code !in setOf(307, 308)) return (if (r.code == 200) r.body?.let { body ->
                    NavidromeApi2.parseToken(try { body.string() } catch (_: Exception) { return null })
                } else null).also { t ->
                    synchronized(lock) {
                        if (t != null) token = t else if (NavidromeApi2.isNonRetryableStatus(r.code)) tokenExhausted = true
                    }
                }
                // Location is resolved against the current request URL. A missing or disallowed
                // target marks the client exhausted.
                val next = r.header("Location")?.let { request.url.resolve(it) }
                    ?.takeIf { NavidromeApi2.isAllowedUrl(it) } ?: run {
                    synchronized(lock) { tokenExhausted = true }
                    return null
                }
                // The rebuilt request keeps the original method, headers and body; only the URL
                // changes.
                request = request.newBuilder().url(next).build()
            } finally { r.close() }
        }
        return null
    }

    private fun tryLogin(id: String, token: String): Pair<String?, Boolean> {
        val req = NavidromeApi2.songInfoRequest(baseUrl, id, token)?.addDefaultHeaders()
            ?: return null to false
        val (code, body) = executeRaw(req) ?: return null to false
        // A 401 is flagged so the caller can re-login. Every other failure only skips this id.
        if (code == 401) return null to true
        if (code != 200 || body == null) return null to false
        return NavidromeApi2.parsePath(body) to false
    }

    /** Executes [req], returning status + body, or null on any transport error.
     *   - `Pair(code, null)` — server responded with a status other than 200 (e.g. 401, 403, 5xx).
     *   - `null` — transport failure (blocked host, DNS, timeout, connection error).
     */
    private fun executeRaw(req: okhttp3.Request): Pair<Int, String?>? = try {
        // The body is read only for a 200, and use closes the response either way. Cancellation is
        // rethrown, and any other exception becomes null.
        httpClient.newCall(req).execute().use { resp ->
            resp.code to if (resp.code == 200) resp.body?.string() else null
        }
    } catch (e: kotlinx.coroutines.CancellationException) { throw e }
    catch (_: Exception) { null }

    private fun okhttp3.Request.addDefaultHeaders(): okhttp3.Request {
        val builder = newBuilder()
        // Headers already on the request take precedence over the custom ones.
        customHeaders.forEach { (k, v) -> if (header(k) == null) builder.header(k, v) }
        return builder.build()
    }
}
