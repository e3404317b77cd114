/*
 * Talks to the Last.fm web API, or to whichever server the configured root points at, over OkHttp,
 * and turns JSON replies into the small result types of this package. Each request builds its URL
 * from the root resolved at call time and adds method, api_key and format=json. It then runs
 * through one of three callback-to-coroutine bridges, and each bridge cancels the HTTP call when
 * the coroutine is cancelled. Authentication calls, history reads and love changes are signed with
 * an MD5 of the sorted parameters plus the shared secret. The auth flow is requestToken, then the
 * user visits buildAuthUrl, then fetchSession; the resulting key comes back through
 * sessionKeyProvider for setLoved and fetchRecentTracks. Some reads turn failures into null or
 * empty results and others throw; similar-track lookups are cached per instance and, when the
 * context carries a holder, also in that holder.
 */
package app.renlevo.android.api.enrich

import app.renlevo.android.api.KeyedDeduplicator
import app.renlevo.android.api.SearchCacheHolder
import app.renlevo.android.model.MyPlayCountSource
import java.io.IOException
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response



/**
 * sessionKeyProvider is asked again on every signed write or history read, so a session saved
 * after this client was built is still picked up. apiRootProvider is called on every request, and
 * a null from it falls back to apiRoot. apiRoot itself defaults to configuredApiRoot(), which is
 * evaluated once at construction.
 */
class LastFmClient @JvmOverloads constructor(
    private val apiKey: String,
    private val sharedSecret: String,
    private val okHttp: OkHttpClient,
    private val sessionKeyProvider: () -> String? = { null },
    @JvmField val apiRoot: String = configuredApiRoot(),
    private val apiRootProvider: (() -> String?)? = null,
) {
    // The provider's root wins; the fixed root is the fallback.
    private fun resolveApiRoot(): String =
        apiRootProvider?.invoke() ?: apiRoot

    // These aliases are getters, so baseUrl and apiRootUrl() resolve the root again on every use
    // instead of caching it.
    private val baseUrl: String get() = resolveApiRoot()
    private fun apiRootUrl(): String = resolveApiRoot()
    private val http: OkHttpClient get() = okHttp
    private val httpClient: OkHttpClient get() = okHttp
    private val apiSecret: String get() = sharedSecret
    private fun resolveApiKey(): String = apiKey

    // This is the companion's shared instance: unknown keys are ignored and lenient parsing is on,
    // so extra or loosely formatted fields in replies do not fail decoding.
    private val json: Json = defaultJson


    // As a data class this key compares by all four fields, so owner separates entries that are
    // otherwise equal; the instance cache always leaves owner null.
    private data class SimilarKey(
        val artist: String,
        val track: String,
        val limit: Int,
        val owner: Any? = null,
    )


    // Per-instance store of similar-track results, keyed by artist, track and limit only.
    private val cache = KeyedDeduplicator<SimilarKey, List<LastFmSimilarTrack>?>(false)

    // Read with the JVM's monotonic clock.
    private val nowElapsedMillis: () -> Long = { System.nanoTime() / 1_000_000L }

    private val enqueueMutex = Mutex()


    // Resumes with the status code and the body whatever the status, so the caller decides what a
    // non-2xx reply means; a missing body becomes the empty string. fetchJson relies on this.
    private suspend fun executeRequest(req: Request): Pair<Int, String> =
        suspendCancellableCoroutine { cont ->
            val call = http.newCall(req)
            // The continuation is already cancelled when this runs, so the onFailure that follows
            // the cancelled call resumes nothing.
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) { cont.resumeWithException(e) }
                override fun onResponse(call: Call, resp: Response) {
                    // use closes the response on every path, including the early return when
                    // reading the body throws.
                    resp.use { r ->
                        val body = try { r.body?.string().orEmpty() } catch (e: IOException) {
                            cont.resumeWithException(e); return
                        }
                        cont.resume(r.code to body)
                    }
                }
            })
        }

    private class SignedApiCall(
        private val client: LastFmClient,
        private val method: String,
        private val extra: Map<String, String>,
        private val sk: String?,
    ) {
        suspend fun runSuspend(): JsonObject {
            val params = linkedMapOf<String, String>()
            params["method"] = method
            params["api_key"] = client.apiKey
            params.putAll(extra)
            if (sk != null) params["sk"] = sk
            // The signature is only added to session-authenticated calls.
            val url = client.baseUrl.toHttpUrl().newBuilder().apply {
                params.forEach { (k, v) -> addQueryParameter(k, v) }. also {
                    if (sk != null) addQueryParameter("api_sig", client.sign(params))
                    addQueryParameter("format", "json")
                }
            }.build()
            val (code, body) = client.executeRequest(Request.Builder().url(url).build())
            val obj = runCatching { (client.json.parseToJsonElement(body) as? JsonObject) }.getOrNull()
            // An API error is only raised when its code is numeric.
            when (val e = obj?.get("error")) {
                null -> {}
                else -> {
                    val errorCode = client.jsonToString(e)?.toIntOrNull()
                    if (errorCode != null) throw LastFmException(errorCode, client.jsonToString(obj?.get("message")))
                }
            }
            if (code !in 200..299 || obj == null) throw IOException("HTTP $code")
            return obj
        }
    }

    private inner class SimilarTracksFetch(
        private val artist: String,
        private val titleOnly: String,
        private val limit: Int,
    ) {
        suspend fun runSuspend(): List<LastFmSimilarTrack> = fetchSimilarTracks(artist, titleOnly, limit)
    }

    // Callback behind enqueueRequest. A non-2xx status resumes with IOException("HTTP <code>")
    // before any body is read, a failed body read resumes with that exception, and otherwise it
    // resumes with the body or the empty string.
    private class StringCallback(
        private val cont: CancellableContinuation<String>,
    ) : Callback {
        override fun onFailure(call: Call, e: IOException) { cont.resumeWithException(e) }
        override fun onResponse(call: Call, resp: Response) {
            resp.use { r ->
                if (!r.isSuccessful) { cont.resumeWithException(IOException("HTTP ${r.code}")); return }
                val body = try { r.body?.string().orEmpty() } catch (e: IOException) {
                    cont.resumeWithException(e); return
                }
                cont.resume(body)
            }
        }
    }

    // Cancellation handler for enqueueRequest; it cancels the call whatever cause it is given.
    private class CallCancelHandler(private val call: Call) : (Throwable?) -> Unit {
        override fun invoke(p1: Throwable?) { call.cancel() }
    }

    private class NullSupplier : () -> Nothing? {
        override fun invoke(): Nothing? = null
    }


    // Returns the primitive's text, or null for JSON null, objects, arrays and a missing element.
    private fun jsonToString(e: JsonElement?): String? = e.contentOf()

    /** Like executeRequest, but a non-2xx status resumes with an IOException. */
    private suspend fun enqueueRequest(req: Request): String =
        suspendCancellableCoroutine { cont ->
            val call = okHttp.newCall(req)
            cont.invokeOnCancellation(CallCancelHandler(call))
            call.enqueue(StringCallback(cont))
        }


    /**
     * Fetches a one-time request token from Last.fm.
     * Does NOT persist anything — the caller must open [buildAuthUrl] for the user and
     * then call [fetchSession] once they approve access.
     */
    suspend fun requestToken(): String? {
        // api_key sits in the signed map, so the signature covers it together with method.
        val params = mapOf(
            "method" to "auth.getToken",
            "api_key" to apiKey,
        )
        val text = requestSigned(params) ?: return null
        // A failed request already returned null above; a reply without a string token, or with a
        // blank one, also gives null.
        return runCatching {
            json.parseToJsonElement(text).jsonObject["token"]?.jsonPrimitive?.content
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    /**
     * The URL the user must visit to approve access for [token].
     * `https://www.last.fm/api/auth/?api_key=KEY&token=TOKEN`
     */
    fun buildAuthUrl(token: String): String =
        "${authPage()}?api_key=$apiKey&token=$token"

    // Last.fm's own approval page, or the one of the server that the root points at.
    private fun authPage(): String = resolveApiRoot().let {
        // An absolute path resolves against the root's scheme, host and port and drops the root's
        // own path, so a custom server's approval page is taken to be /api/auth/ at its top level.
        // Only an exact match with API_ROOT uses the Last.fm site.
        if (it == API_ROOT) "https://www.last.fm/api/auth/" else it.toHttpUrl().resolve("/api/auth/").toString()
    }

    /**
     * Exchanges the approved request token for a session (user name and session key).
     * Nothing is persisted here; the caller keeps the session.
     */
    suspend fun fetchSession(token: String): LastFmSession? {
        // The token must be the one from requestToken, after the user approved it at buildAuthUrl;
        // it is signed together with method and api_key.
        val params = mapOf(
            "method" to "auth.getSession",
            "api_key" to apiKey,
            "token" to token,
        )
        val text = requestSigned(params) ?: return null
        return runCatching {
            // A missing session, name or key throws inside runCatching, so the whole result
            // becomes null rather than a half-filled session.
            val session = json.parseToJsonElement(text).jsonObject["session"]!!.jsonObject
            LastFmSession(session["name"]!!.jsonPrimitive.content, session["key"]!!.jsonPrimitive.content)
        }.getOrNull()
    }

    /**
     * Signed GET used by the authentication flow; attaches `api_sig` +
     * `format=json`. A failed call returns null (the auth handshake is interactive).
     */
    private suspend fun requestSigned(params: Map<String, String>): String? = withContext(Dispatchers.IO) {
        // sign() receives only the caller's params. format is added after signing, which matches
        // sign()'s rule of leaving format out.
        val urlBuilder = apiRootUrl().toHttpUrl().newBuilder()
        params.forEach { (k, v) -> urlBuilder.addQueryParameter(k, v) }
        urlBuilder.addQueryParameter("api_sig", sign(params))
        urlBuilder.addQueryParameter("format", "json")
        val url = urlBuilder.build()
        // Any failure in building or sending the request turns into null. execute does not check
        // the status, so an error reply's body is returned and left to the caller's parsing.
        runCatching {
            val request = Request.Builder().url(url).build()
            execute(request)
        }.getOrNull()
    }

    /** `md5((sorted key+value) + secret)`, leaving out `format` and `callback`. */
    fun sign(params: Map<String, String>): String {
        // Example: method=auth.getToken and api_key=K sort as api_key then method, giving the base
        // api_keyKmethodauth.getToken; the secret is appended to that before hashing.
        val base = params.toSortedMap()
            .filterKeys { it != "format" && it != "callback" }
            .entries.joinToString("") { "${it.key}${it.value}" }
        val digest = MessageDigest.getInstance("MD5")
            .digest((base + apiSecret).toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so the 16-byte MD5 always gives a
        // 32-character signature.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /** Enqueues [request] and suspends until the body arrives; cancelling the coroutine cancels the call. */
    private suspend fun execute(request: Request): String? = suspendCancellableCoroutine { cont ->
        val call = httpClient.newCall(request)
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                cont.resumeWithException(e)
            }

            // Unlike enqueueRequest, this ignores the status code, and a response without a body
            // resumes with null.
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val body = try { it.body?.string() } catch (e: IOException) {
                        cont.resumeWithException(e); return
                    }
                    cont.resume(body)
                }
            }
        })
    }

    /**
     * Fetch artist info from Last.fm's artist.getInfo.
     * Returns null when the request or the parsing fails.
     */
    suspend fun fetchEnrichedArtist(
        artistName: String,
        username: String?,
    ): ArtistEnrichment? {
        // autocorrect=1 is always sent; username is added only when it is non-null.
        val params = buildMap {
            put("artist", artistName)
            if (username != null) put("username", username)
            put("autocorrect", "1")
        }
        // A non-2xx status (raised by enqueueRequest as IOException), a network error or a decode
        // error all leave resp null, and the method then returns null.
        val resp: ArtistInfoResponse? = withContext(Dispatchers.IO) {
            // The fixed parameters come first and the caller's params are appended after them, so
            // the query order is method, api_key, format, artist, then username if present, then
            // autocorrect.
            val url = resolveApiRoot().toHttpUrl().newBuilder()
                .addQueryParameter("method", "artist.getInfo")
                .addQueryParameter("api_key", apiKey)
                .addQueryParameter("format", "json")
                .apply { params.forEach { (k, v) -> addQueryParameter(k, v) } }
                .build()
            runCatching {
                val request = Request.Builder().url(url).build()
                val body = enqueueRequest(request)
                json.decodeFromString(ArtistInfoResponse.serializer(), body)
            }.getOrNull()
        }

        val artist = resp?.artist ?: return null

        // Only the bio summary is used, cleaned by nonBlankBio, so a summary made of nothing but
        // the read-more link gives a null biography.
        val bioText = nonBlankBio(artist.bio?.summary)

        // Counts arrive as strings and become null, not zero, when they are missing or
        // unparseable. Tags and similar artists drop entries without a name and fall back to empty
        // lists.
        return ArtistEnrichment(
            biography = bioText,
            listeners = artist.stats?.listeners?.toLongOrNull(),
            playCount = artist.stats?.playcount?.toLongOrNull(),
            tags = artist.tags?.tag?.mapNotNull { it.name } ?: emptyList(),
            similarArtists = artist.similar?.artist?.mapNotNull { it.name } ?: emptyList(),
            // Last image in the list with a non-blank URL
            imageUrl = artist.image
                ?.lastOrNull { it.text?.isNotBlank() == true }
                ?.text,
        )
    }

    /**
     * Get user's top artist names.
     */
    suspend fun fetchTopArtistNames(
        user: String,
        limit: Int = 20,
        period: String = "3month",
    ): List<String> {
        val params = mapOf(
            "user" to user,
            "limit" to limit.toString(),
            "period" to period,
        )
        // Uses the same endpoint as getTopArtists, but every failure, including a non-2xx status,
        // ends in an empty list instead of an exception.
        val resp: TopArtistsResponse? = withContext(Dispatchers.IO) {
            val url = resolveApiRoot().toHttpUrl().newBuilder()
                .addQueryParameter("method", "user.getTopArtists")
                .addQueryParameter("api_key", apiKey)
                .addQueryParameter("format", "json")
                .apply { params.forEach { (k, v) -> addQueryParameter(k, v) } }
                .build()
            runCatching {
                val request = Request.Builder().url(url).build()
                val body = enqueueRequest(request)
                json.decodeFromString(TopArtistsResponse.serializer(), body)
            }.getOrNull()
        }
        // Null and blank names are removed, so the list can be shorter than limit.
        return resp?.topartists?.artist
            ?.mapNotNull { it.name }
            ?.filter { it.isNotBlank() }
            ?: emptyList()
    }

    /**
     * Fetches the user's profile: their total play count (Last.fm's `playcount` field)
     * and the year they registered. Returns `null` when the request or decoding fails,
     * or when the response carries no user or no readable play count.
     */
    suspend fun getUserInfo(username: String): LastFmUserInfo? {
        val method = "user.getInfo"
        val params = mapOf("user" to username)
        // runCatching gives null on any fetch, status or decode failure, and the elvis after
        // withContext then returns null from the whole method.
        val response: UserInfoResponse = withContext(Dispatchers.IO) {
            val url = resolveApiRoot().toHttpUrl().newBuilder().apply {
                addQueryParameter("method", method)
                addQueryParameter("api_key", resolveApiKey())
                addQueryParameter("format", "json")
                for ((key, value) in params) {
                    addQueryParameter(key, value)
                }
            }.build()
            // Any failure while fetching or decoding yields null.
            runCatching {
                val request = Request.Builder().url(url).build()
                val body = enqueueRequest(request)
                json.decodeFromString(UserInfoResponse.serializer(), body)
            }.getOrNull()
        } ?: return null
        val user = response.user ?: return null
        // A missing or non-numeric playcount makes the whole result null, even when the
        // registration year could be read.
        val playcount = user.playcount?.toLongOrNull() ?: return null
        // unixtime is in seconds and is converted to a year in UTC, which can differ from the
        // local calendar year near the turn of the year; a missing or non-numeric value leaves
        // sinceYear null.
        val registeredYear = user.registered?.unixtime
            ?.toLongOrNull()
            ?.let { Instant.ofEpochSecond(it).atZone(ZoneOffset.UTC).year }
        return LastFmUserInfo(scrobbles = playcount, sinceYear = registeredYear)
    }

    /**
     * Fetches the user's recent listening history (`user.getRecentTracks`), at most
     * [limit] plays per page. A track marked as currently playing (`@attr.nowplaying`)
     * is excluded, as are tracks without a name.
     *
     * [page] and the optional [from] / [to] Unix-timestamp bounds (seconds) let callers
     * page backwards through the user's history.
     *
     * Throws [LastFmNoAnswerException] when the response has no `recenttracks` body;
     * request and decoding errors are passed on to the caller.
     *
     * @param username the Last.fm username whose history to fetch
     * @param limit page size
     * @param page 1-based page index. Defaults to 1
     * @param from lower bound on scrobble time, in Unix seconds
     * @param to upper bound on scrobble time, in Unix seconds
     */
    suspend fun getRecentTracks(
        username: String,
        limit: Int = 20,
        page: Int = 1,
        from: Long? = null,
        to: Long? = null,
    ): List<LastFmPlay> {
        val method = "user.getRecentTracks"
        val params = buildMap {
            put("user", username)
            put("limit", limit.toString())
            put("page", page.toString())
            if (from != null) put("from", from.toString())
            if (to != null) put("to", to.toString())
        }
        // There is no runCatching here: network errors, non-2xx statuses (raised as IOException by
        // enqueueRequest) and decode errors all reach the caller.
        val response: RecentTracksResponse = withContext(Dispatchers.IO) {
            val url = resolveApiRoot().toHttpUrl().newBuilder().apply {
                addQueryParameter("method", method)
                addQueryParameter("api_key", resolveApiKey())
                addQueryParameter("format", "json")
                for ((key, value) in params) {
                    addQueryParameter(key, value)
                }
            }.build()
            val request = Request.Builder().url(url).build()
            val body = enqueueRequest(request)
            json.decodeFromString(RecentTracksResponse.serializer(), body)
        }
        // A reply without recenttracks throws; a recenttracks body with no track list yields an
        // empty list.
        val recentTracks = response.recenttracks ?: throw LastFmNoAnswerException("user.getRecentTracks")
        val tracks = recentTracks.track ?: emptyList()
        // Only the exact string "true" marks a now-playing entry; a missing @attr keeps the entry.
        return tracks
            .filter { it.attr?.nowplaying != "true" }
            .mapNotNull { dto ->
                val title = dto.name?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                // Artist defaults to the empty string and a blank album becomes null; imageUrl is
                // the last image with non-blank text. A uts of "1000" gives playedAtMs 1_000_000,
                // and a missing or non-numeric uts leaves it null.
                LastFmPlay(
                    title = title,
                    artist = dto.artist?.text.orEmpty(),
                    album = dto.album?.text?.takeIf { it.isNotBlank() },
                    imageUrl = dto.image?.lastOrNull { !it.text.isNullOrBlank() }?.text,
                    // The JSON date is Unix seconds (`uts`); the domain model uses ms.
                    playedAtMs = dto.date?.uts?.toLongOrNull()?.let { it * 1000L },
                )
            }
    }

    /**
     * Top N artistes les plus ecoutes d'un user Last.fm au fil d'une `period`.
     *
     * Les artistes sans nom sont ignores ; un `playcount` absent ou illisible vaut 0.
     * La `period` est passee brute en query.
     */
    suspend fun getTopArtists(
        user: String,
        limit: Int = 10,
        period: String = "overall",
    ): List<LastFmRankedArtist> {
        val method = "user.getTopArtists"
        val params = mapOf(
            "user" to user,
            "limit" to limit.toString(),
            "period" to period,
        )
        // Errors reach the caller here, unlike in fetchTopArtistNames; a non-2xx status surfaces
        // as IOException from enqueueRequest.
        val response = withContext(Dispatchers.IO) {
            val url = baseUrl.toHttpUrl().newBuilder().apply {
                addQueryParameter("method", method)
                addQueryParameter("api_key", apiKey)
                addQueryParameter("format", "json")
                for ((key, value) in params) {
                    addQueryParameter(key, value)
                }
            }.build()
            val body = enqueueRequest(Request.Builder().url(url).build())
            json.decodeFromString(TopArtistsResponse.serializer(), body)
        }
        // A missing topartists object or artist array throws LastFmNoAnswerException, but an empty
        // array returns an empty list; a playcount such as "abc" becomes 0.
        return response.topartists?.artist
            ?.mapNotNull { dto ->
                val name = dto.name?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                LastFmRankedArtist(name = name, plays = dto.playcount?.toLongOrNull() ?: 0L)
            }
            ?: throw LastFmNoAnswerException("user.getTopArtists")
    }

    /**
     * Top N tracks les plus ecoutes d'un user Last.fm au fil d'une `period`.
     *
     * Recupere egalement le `artist.mbid` quand Last.fm l'expose (un mbid vide devient null).
     */
    suspend fun getTopTracks(
        user: String,
        limit: Int = 10,
        period: String = "overall",
    ): List<LastFmRankedTrack> {
        val method = "user.getTopTracks"
        val params = mapOf(
            "user" to user,
            "limit" to limit.toString(),
            "period" to period,
        )
        // Failure handling matches getTopArtists: network, status and decode errors all reach the
        // caller.
        val response = withContext(Dispatchers.IO) {
            val url = baseUrl.toHttpUrl().newBuilder().apply {
                addQueryParameter("method", method)
                addQueryParameter("api_key", apiKey)
                addQueryParameter("format", "json")
                for ((key, value) in params) {
                    addQueryParameter(key, value)
                }
            }.build()
            val body = enqueueRequest(Request.Builder().url(url).build())
            json.decodeFromString(TopTracksResponse.serializer(), body)
        }
        // As in getTopArtists, a missing track array throws while an empty one returns an empty
        // list. A missing artist name becomes the empty string, a blank mbid becomes null and an
        // unreadable playcount becomes 0.
        return response.toptracks?.track
            ?.mapNotNull { dto ->
                val name = dto.name?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                LastFmRankedTrack(
                    title = name,
                    artist = dto.artist?.name.orEmpty(),
                    plays = dto.playcount?.toLongOrNull() ?: 0L,
                    artistMbid = dto.artist?.mbid?.takeIf { it.isNotBlank() },
                )
            }
            ?: throw LastFmNoAnswerException("user.getTopTracks")
    }

    /**
     * Fetch a user's recently-scrobbled tracks from `user.getRecentTracks`.
     * Reads `200` entries per page, for at most `limit` pages. `nowplaying`
     * entries are skipped, as are entries without a title or a parseable
     * `uts`. Entries missing an artist are kept.
     */
    suspend fun fetchScrobbles(
        user: String,
        from: Long? = null,
        limit: Int = 50,
        to: Long? = null,
    ): List<LastFmScrobble> {
        // limit counts pages here, not entries, so at most limit × 200 entries are requested.
        val pageSize = 200
        val result = mutableListOf<LastFmScrobble>()
        var page = 1
        // Example: with limit = 3 and full pages, pages 1, 2 and 3 are read and the loop stops at
        // page == limit; if page 2 lists only 150 entries, the loop ends after page 2.
        while (page <= limit) {
            val params =
                buildMap {
                    put("user", user)
                    put("limit", pageSize.toString())
                    put("page", page.toString())
                    // from and to are sent unchanged on every page, so the paging walks through
                    // one fixed window.
                    from?.let { put("from", it.toString()) }
                    to?.let { put("to", it.toString()) }
                }
            val response: RecentTracksResponse =
                withContext(Dispatchers.IO) {
                    val urlBuilder =
                        resolveApiRoot()
                            .toHttpUrl()
                            .newBuilder()
                            .addQueryParameter("method", "user.getRecentTracks")
                            .addQueryParameter("api_key", apiKey)
                            .addQueryParameter("format", "json")
                    params.forEach { (name, value) -> urlBuilder.addQueryParameter(name, value) }
                    val request = Request.Builder().url(urlBuilder.build()).build()
                    val body = enqueueRequest(request)
                    json.decodeFromString(RecentTracksResponse.serializer(), body)
                }
            // A missing recenttracks on a later page throws, and the entries gathered from earlier
            // pages are not returned.
            val recent = response.recenttracks ?: throw LastFmNoAnswerException("user.getRecentTracks")
            val raw = recent.track.orEmpty()
            // Skip now-playing entries.
            val listed = raw.filter { it.attr?.nowplaying != "true" }
            // A page that holds nothing besides a now-playing entry ends the loop before anything
            // is added.
            if (listed.isEmpty()) break
            val plays =
                listed
                    .mapNotNull { dto ->
                        val title = dto.name?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                        // Unlike getRecentTracks, an entry without a parseable uts is dropped,
                        // because LastFmScrobble requires playedAtMs.
                        val uts = dto.date?.uts?.toLongOrNull() ?: return@mapNotNull null
                        LastFmScrobble(
                            title = title,
                            artist = dto.artist?.text?.takeIf { it.isNotBlank() },
                            album = dto.album?.text?.takeIf { it.isNotBlank() },
                            playedAtMs = uts * 1000L,
                            imageUrl = dto.image?.lastOrNull { !it.text.isNullOrBlank() }?.text,
                        )
                    }
            // listed.size counts entries before the title and date filtering, so dropped entries
            // do not make a full page look short.
            result.addAll(plays)
            // No more pages: fewer entries than the page size came back,
            // or the last allowed page has been read.
            if (listed.size < pageSize || page == limit) break
            page++
        }
        return result
    }

    /**
     * Fetch a user's loved tracks via `user.getLovedTracks`.
     */
    suspend fun getLovedTracks(
        user: String,
        limit: Int = 1000,
    ): List<LastFmPlay> {
        // limit is sent as the size of a single page and no page parameter is sent, so only the
        // first page is requested.
        val params = mapOf("user" to user, "limit" to limit.toString())
        val response: LovedTracksResponse =
            withContext(Dispatchers.IO) {
                val urlBuilder =
                    resolveApiRoot()
                        .toHttpUrl()
                        .newBuilder()
                        .addQueryParameter("method", "user.getLovedTracks")
                        .addQueryParameter("api_key", apiKey)
                        .addQueryParameter("format", "json")
                params.forEach { (name, value) -> urlBuilder.addQueryParameter(name, value) }
                val request = Request.Builder().url(urlBuilder.build()).build()
                val body = enqueueRequest(request)
                json.decodeFromString(LovedTracksResponse.serializer(), body)
            }
        // A missing lovedtracks throws; a missing or empty track list gives an empty list through
        // lovedTracksToPlays.
        return response.lovedtracks?.let { lovedTracksToPlays(it) } ?: throw LastFmNoAnswerException("user.getLovedTracks")
    }

    /**
     * One page of the user's scrobble history, bounded above by [to].
     */
    suspend fun fetchRecentTracks(
        user: String,
        to: Long,
        page: Int,
        limit: Int,
    ): LastFmHistoryPage {
        // to is always sent as the upper time bound, and no from is sent.
        val params = buildMap {
            put("user", user)
            put("limit", limit.toString())
            put("page", page.toString())
            put("to", to.toString())
        }
        // A blank stored key counts as no session.
        val sessionKey = sessionKeyProvider()?.takeIf { it.isNotBlank() }
        // With a session the read is signed including sk. An error code in READ_FALLBACK_CODES
        // retries once without sk; other LastFmException codes and all other errors reach the
        // caller.
        val root = if (sessionKey != null) {
            try {
                fetchJson("user.getRecentTracks", params, sessionKey = sessionKey)
            } catch (e: LastFmException) {
                // Stale session or a key that can't read this account: retry as a public read.
                if (e.code in READ_FALLBACK_CODES) {
                    fetchJson("user.getRecentTracks", params, sessionKey = null)
                } else {
                    throw e
                }
            }
        } else {
            fetchJson("user.getRecentTracks", params, sessionKey = null)
        }
        // The reply is read as a JSON tree rather than DTOs, so a single track sent as a bare
        // object is still read through toJsonObjectList.
        val recent = root["recenttracks"] as? JsonObject
            ?: throw LastFmNoAnswerException("user.getRecentTracks")
        val plays = mutableListOf<LastFmPlay>()
        for (track in recent["track"].toJsonObjectList()) {
            val attr = track["@attr"] as? JsonObject
            // contentOf yields null for a missing attr or field, so only an explicit "true" skips
            // the entry.
            if (attr?.get("nowplaying").contentOf() == "true") continue

            val title = track["name"].contentOf()?.takeIf { it.isNotBlank() } ?: continue
            // Artist falls back to the empty string and a blank album becomes null; playedAtMs is
            // uts seconds times 1000, or null when uts is missing or non-numeric. No image is read
            // on this path.
            val artist = (track["artist"] as? JsonObject)?.get("#text").contentOf().orEmpty()
            val album = (track["album"] as? JsonObject)?.get("#text").contentOf()?.takeIf { it.isNotBlank() }
            val uts = (track["date"] as? JsonObject)?.get("uts").contentOf()?.toLongOrNull()
            plays += LastFmPlay(
                title = title,
                artist = artist,
                album = album,
                playedAtMs = uts?.times(1000L),
            )
        }
        // totalPages comes from the @attr of recenttracks and is 0 when it is absent or
        // non-numeric.
        return LastFmHistoryPage(plays = plays, totalPages = recent.totalPages())
    }

    /**
     * One page of the user's love history. The response carries no per-track date, so
     * [LastFmPlay.playedAtMs] is left at its default.
     */
    suspend fun fetchLovedTracks(user: String, page: Int, limit: Int): LastFmHistoryPage {
        // The call is signed without a session key. An error code in the body throws
        // LastFmException, and a body that is not an object throws LastFmNoAnswerException.
        val root = fetchJson(
            "user.getLovedTracks",
            mapOf("user" to user, "page" to page.toString(), "limit" to limit.toString()),
            null,
        )
        val loved = root["lovedtracks"] as? JsonObject
            ?: throw LastFmNoAnswerException("user.getLovedTracks")
        val plays = mutableListOf<LastFmPlay>()
        for (track in loved["track"].toJsonObjectList()) {
            val title = track["name"].contentOf()?.takeIf { it.isNotBlank() } ?: continue
            // In loved tracks the artist name sits under name, not under #text as it does in
            // recent tracks.
            val artist = (track["artist"] as? JsonObject)?.get("name").contentOf().orEmpty()
            plays += LastFmPlay(
                title = title,
                artist = artist,
            )
        }
        return LastFmHistoryPage(plays = plays, totalPages = loved.totalPages())
    }

    // Example: {"@attr":{"totalPages":"7"}} gives 7, while a missing @attr or a value of "x" gives
    // 0.
    private fun JsonObject.totalPages(): Int {
        val attr = this["@attr"] as? JsonObject
        return attr?.get("totalPages")?.contentOf()?.toIntOrNull() ?: 0
    }

    // A single result may come back as a bare object instead of an array; anything else reads as empty.
    private fun JsonElement?.toJsonObjectList(): List<JsonObject> = when (this) {
        is JsonArray -> filterIsInstance<JsonObject>()
        is JsonObject -> listOf(this)
        else -> emptyList()
    }

    // JsonNull is itself a JsonPrimitive, so it is checked explicitly to return null instead of
    // the text "null".
    private fun JsonElement?.contentOf(): String? {
        val primitive = this as? JsonPrimitive ?: return null
        return if (primitive is JsonNull) null else primitive.content
    }

    // Signed API call on the IO dispatcher; an error code in the response is thrown as LastFmException.
    private suspend fun fetchJson(
        method: String,
        params: Map<String, String>,
        sessionKey: String?,
    ): JsonObject = withContext(Dispatchers.IO) {
        // method, api_key and sk are put after params, so they override any same-named entries the
        // caller passed.
        val signed = buildMap {
            putAll(params)
            put("method", method)
            put("api_key", apiKey)
            if (sessionKey != null) put("sk", sessionKey)
        }
        // The base is built the same way as in sign() but without its format/callback filter;
        // format is not in signed, so both give the same signature for the parameters used here.
        val toSign = signed.toSortedMap().entries.joinToString("") { it.key + it.value } + sharedSecret
        val signature = MessageDigest.getInstance("MD5")
            .digest(toSign.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        val url = resolveApiRoot().toHttpUrl().newBuilder().apply {
            signed.forEach { (key, value) -> addQueryParameter(key, value) }
            addQueryParameter("api_sig", signature)
            addQueryParameter("format", "json")
        }.build()
        // The status code is discarded and the body alone decides the outcome: a body that fails
        // to parse throws from the parser, and a non-object body throws LastFmNoAnswerException.
        val (_, body) = executeRequest(Request.Builder().url(url).build())
        val root = json.parseToJsonElement(body) as? JsonObject ?: throw LastFmNoAnswerException(method)
        // Only a numeric error field raises LastFmException, which carries the message text when
        // there is one.
        val error = root["error"].contentOf()?.toIntOrNull()
        if (error != null) throw LastFmException(error, root["message"].contentOf())
        root
    }

    // Entries with a null or blank title are skipped, and a null body gives an empty list.
    private fun lovedTracksToPlays(body: LovedTracksBody?): List<LastFmPlay> {
        val tracks = body?.track ?: emptyList()
        val plays = mutableListOf<LastFmPlay>()
        for (dto in tracks) {
            val title = dto.name?.takeIf { it.isNotBlank() } ?: continue
            val artist = dto.artist?.name.orEmpty()
            plays += LastFmPlay(
                title = title,
                artist = artist,
            )
        }
        return plays
    }

    // Both paths return an empty list when the request failed, because requestSimilarTracks
    // returns null on any failure.
    suspend fun fetchSimilarTracks(
        artist: String,
        track: String,
        limit: Int = 10,
    ): List<LastFmSimilarTrack> {
        // A holder in the coroutine context adds its own deduplication layer on top of the client cache.
        val holder = coroutineContext[SearchCacheHolder]
        return if (holder != null) {
            // owner is this client, so two clients that share one context holder keep separate
            // entries. The inner lookup uses this client's own cache with the owner-less key.
            val key = SimilarKey(artist, track, limit, this)
            // The holder's cache keeps only non-null lists, so it is read with that element type.
            @Suppress("UNCHECKED_CAST")
            (holder.enrichedCache as KeyedDeduplicator<Any, List<LastFmSimilarTrack>?>)
                .computeOnce(key) { cache.computeOnce(SimilarKey(artist, track, limit)) { requestSimilarTracks(artist, track, limit) } }
        } else {
            cache.computeOnce(SimilarKey(artist, track, limit)) { requestSimilarTracks(artist, track, limit) }
        } ?: emptyList()
    }

    private suspend fun requestSimilarTracks(
        artist: String,
        track: String,
        limit: Int,
    ): List<LastFmSimilarTrack>? {
        val method = "track.getSimilar"
        // autocorrect=1 is always sent with the artist, track and limit.
        val params = mapOf("artist" to artist, "track" to track, "limit" to limit.toString(), "autocorrect" to "1")
        // Request or decoding failures yield null rather than an exception.
        val response = withContext(Dispatchers.IO) {
            val url = resolveApiRoot().toHttpUrl().newBuilder().apply {
                addQueryParameter("method", method)
                addQueryParameter("api_key", apiKey)
                addQueryParameter("format", "json")
                params.forEach { (key, value) -> addQueryParameter(key, value) }
            }.build()
            runCatching {
                val raw = enqueueRequest(Request.Builder().url(url).build())
                json.decodeFromString<SimilarTracksResponse>(raw)
            }.getOrNull()
        } ?: return null
        // An entry needs both a non-blank title and a non-blank artist name; coverUrl is the last
        // image with non-blank text.
        return response
            .similartracks
            ?.track
            .orEmpty()
            .mapNotNull { dto ->
                val title = dto.name?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val artistName = dto.artist?.name?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                LastFmSimilarTrack(artistName = artistName, title = title, coverUrl = dto.image?.lastOrNull { !it.text.isNullOrBlank() }?.text)
            }
    }

    suspend fun fetchTrackInfo(
        artist: String,
        track: String,
        username: String? = null,
    ): TrackEnrichment? {
        val method = "track.getInfo"
        val params = buildMap {
            put("artist", artist)
            put("track", track)
            username?.let { put("username", it) }
            put("autocorrect", "1")
        }
        // A network failure, a non-2xx status or a decode error gives null.
        val parsed = withContext(Dispatchers.IO) {
            val url = baseUrl.toHttpUrl().newBuilder().apply {
                addQueryParameter("method", method)
                addQueryParameter("api_key", apiKey)
                addQueryParameter("format", "json")
                params.forEach { (key, value) -> addQueryParameter(key, value) }
            }.build()
            runCatching {
                val req = Request.Builder().url(url).build()
                json.decodeFromString<TrackInfoResponse>(enqueueRequest(req))
            }.getOrNull()
        }
        val t = parsed?.track ?: return null
        // userLoved is true only for the exact string "1", so a missing field reads as false.
        // albumArtUrl is the last album image whose text is non-empty, and unreadable counts
        // become null.
        return TrackEnrichment(
            listeners = t.listeners?.toLongOrNull(),
            playCount = t.playcount?.toLongOrNull(),
            userLoved = t.userloved == "1",
            toptags = t.toptags?.tag.orEmpty().mapNotNull { it.name },
            albumArtUrl = t.album?.image.lastNonBlankText(),
        )
    }

    suspend fun fetchUserPlayCount(artist: String, track: String, username: String): Long? {
        val method = "track.getInfo"
        val params = mapOf(
            "artist" to artist,
            "track" to track,
            "username" to username,
            "autocorrect" to "1",
        )
        val parsed = withContext(Dispatchers.IO) {
            val url = baseUrl.toHttpUrl().newBuilder().apply {
                addQueryParameter("method", method)
                addQueryParameter("api_key", apiKey)
                addQueryParameter("format", "json")
                params.forEach { (key, value) -> addQueryParameter(key, value) }
            }.build()
            runCatching {
                val req = Request.Builder().url(url).build()
                json.decodeFromString<TrackInfoResponse>(enqueueRequest(req))
            }.getOrNull()
        }
        // userplaycount is kept as a raw JsonElement, so either a string or a number parses: " 12
        // " trims to 12. An object, an unparseable value or a failed request gives null.
        val up = parsed?.track?.userplaycount ?: return null
        return when (up) {
            is JsonPrimitive -> up.content.trim().toLongOrNull()
            else -> null
        }
    }

    suspend fun setLoved(artist: String, track: String, loved: Boolean): Boolean {
        // Without a session key nothing is sent and the method returns false.
        val sk = sessionKeyProvider() ?: return false
        val method = if (loved) "track.love" else "track.unlove"
        val params = mapOf(
            "method" to method,
            "artist" to artist,
            "track" to track,
            "api_key" to apiKey,
            "sk" to sk,
        )
        // api_sig covers method, artist, track, api_key and sk; format is added after signing, and
        // sign() leaves it out anyway.
        val apiSig = sign(params)

        val body = FormBody.Builder().apply {
            params.forEach { (k, v) -> add(k, v) }
            add("api_sig", apiSig)
            add("format", "json")
        }.build()

        // The form body is POSTed to the bare root. The result is true when a 2xx reply was read;
        // any exception, including one raised for a non-2xx status, gives false.
        val req = Request.Builder().url(resolveApiRoot()).post(body).build()
        return runCatching {
            enqueueRequest(req)
        }.isSuccess
    }


    companion object {
        /**
         * Only a root that equals this string exactly makes authPage use Last.fm's own approval
         * page.
         */
        const val API_ROOT = "https://ws.audioscrobbler.com/2.0/"

        /** The API root: `renlevo.lastFm` (system property) or `RENLEVO_LASTFM` points it at another server. */
        fun configuredApiRoot(): String = System.getProperty("renlevo.lastFm") ?: System.getenv("RENLEVO_LASTFM") ?: API_ROOT

        /**
         * This one instance is shared by every client through the json field.
         */
        internal val defaultJson: Json = Json {
            ignoreUnknownKeys = true
            isLenient = true
        }

        // Error codes on which a session-signed read is retried once without the session.
        private val READ_FALLBACK_CODES = setOf(4, 9, 13)

        /**
         * Keeps the last image whose text is non-empty; fetchTrackInfo uses it for album art.
         */
        private fun List<LfmImage>?.lastNonBlankText(): String? =
            orEmpty().mapNotNull { it.text?.takeIf { t -> t.isNotEmpty() } }.lastOrNull()

        /** A count as a short label: 999, 1.2K, 3.4M. */
        fun formatCount(count: Long): String = when {
            // The cut-over is 999_950 because 999_950 / 1000 = 999.95 would print as 1000.0K; from
            // that value on M is used, giving 1.0M, while 999_949 still prints 999.9K.
            count >= 999_950L -> String.format(java.util.Locale.US, "%.1fM", count / 1_000_000.0)
            // Example: 1_234 prints 1.2K, and anything below 1_000 is shown as the plain number;
            // Locale.US keeps the decimal separator a dot.
            count >= 1_000L -> String.format(java.util.Locale.US, "%.1fK", count / 1_000.0)
            else -> count.toString()
        }

        /** What a play count badge says to a screen reader, with where the count comes from. */
        fun describeCount(count: Long, source: MyPlayCountSource): String {
            // Any source other than LASTFM is described as the server.
            val from = if (source == MyPlayCountSource.LASTFM) "Last.fm" else "the server"
            // Only exactly 1 takes the singular, as in "You played this 1 time (from Last.fm)".
            return "You played this $count ${if (count == 1L) "time" else "times"} (from $from)"
        }
    }
}
