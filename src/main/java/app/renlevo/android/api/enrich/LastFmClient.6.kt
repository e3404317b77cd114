/*
 * Fetches paged listening history from the Last.fm web API and turns the JSON answers into
 * LastFmPlay lists. The two public fetchers build their query parameters, then call fetchJson.
 * fetchJson signs the parameters, sends the request through executeRequest on the IO dispatcher,
 * and returns the root object or throws on an error code. Small JSON helpers read the loose
 * response shapes. They treat missing or unexpected values as null, empty or zero instead of
 * failing.
 */
package app.renlevo.android.api.enrich

import app.renlevo.android.api.KeyedDeduplicator
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Both providers are called on every request, so a changed session key or API root takes effect
 * from the next call on. By default the root stays fixed at apiRoot.
 */
class LastFmClient(
    private val apiKey: String,
    private val sharedSecret: String,
    private val okHttp: OkHttpClient,
    private val sessionKeyProvider: () -> String?,
    private val apiRoot: String,
    private val apiRootProvider: () -> String = { apiRoot },
) {
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    private val cache = KeyedDeduplicator<SimilarKey, List<LastFmSimilarTrack>>()

    /**
     * One page of the user's scrobble history, bounded above by [to].
     */
    suspend fun fetchRecentTracks(
        user: String,
        to: Long,
        page: Int,
        limit: Int,
    ): LastFmHistoryPage {
        // Insertion order here does not matter, because fetchJson sorts all keys before signing.
        val params = buildMap {
            put("user", user)
            put("limit", limit.toString())
            put("page", page.toString())
            put("to", to.toString())
        }
        // A blank stored key counts as no session, so the request goes straight to the public read
        // without a failed signed attempt first.
        val sessionKey = sessionKeyProvider()?.takeIf { it.isNotBlank() }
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
        // A response with no error code but also no recenttracks object is treated as an empty
        // answer and thrown, not read as zero plays.
        val recent = root["recenttracks"] as? JsonObject
            ?: throw LastFmNoAnswerException("user.getRecentTracks")
        val plays = mutableListOf<LastFmPlay>()
        for (track in recent["track"].toJsonObjectList()) {
            val attr = track["@attr"] as? JsonObject
            // The now-playing entry is skipped. The check matches both the string "true" and a
            // JSON boolean, because contentOf returns the primitive's text.
            if (attr?.get("nowplaying").contentOf() == "true") continue

            // Entries without a usable title are dropped. A missing artist becomes an empty
            // string, while a blank album becomes null.
            val title = track["name"].contentOf()?.takeIf { it.isNotBlank() } ?: continue
            val artist = (track["artist"] as? JsonObject)?.get("#text").contentOf().orEmpty()
            val album = (track["album"] as? JsonObject)?.get("#text").contentOf()?.takeIf { it.isNotBlank() }
            // uts holds seconds as text, so "1000" becomes 1000000 ms. A missing or non-numeric
            // value leaves playedAtMs null.
            val uts = (track["date"] as? JsonObject)?.get("uts").contentOf()?.toLongOrNull()
            plays += LastFmPlay(
                title = title,
                artist = artist,
                album = album,
                playedAtMs = uts?.times(1000L),
            )
        }
        // totalPages falls back to 0 when the paging attributes are missing, so callers should not
        // rely on it being at least 1.
        return LastFmHistoryPage(plays = plays, totalPages = recent.totalPages())
    }

    /**
     * One page of the user's love history. The response carries no per-track date, so
     * [LastFmPlay.playedAtMs] is left at its default.
     */
    suspend fun fetchLovedTracks(user: String, page: Int, limit: Int): LastFmHistoryPage {
        // Loved tracks are always requested without a session key, so no retry path is needed
        // here.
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
            // This response nests the artist under "name", unlike the "#text" field read for
            // recent tracks.
            val artist = (track["artist"] as? JsonObject)?.get("name").contentOf().orEmpty()
            plays += LastFmPlay(
                title = title,
                artist = artist,
            )
        }
        return LastFmHistoryPage(plays = plays, totalPages = loved.totalPages())
    }

    private fun JsonObject.totalPages(): Int {
        val attr = this["@attr"] as? JsonObject
        // For example, {"@attr":{"totalPages":"3"}} gives 3. A missing attribute or a non-integer
        // value gives 0.
        return attr?.get("totalPages")?.contentOf()?.toIntOrNull() ?: 0
    }

    // A single result may come back as a bare object instead of an array; anything else reads as empty.
    private fun JsonElement?.toJsonObjectList(): List<JsonObject> = when (this) {
        is JsonArray -> filterIsInstance<JsonObject>()
        is JsonObject -> listOf(this)
        else -> emptyList()
    }

    // Only non-null primitives yield text, numbers included: 9 reads as "9". Objects, arrays, JSON
    // null and absent keys all give null.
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
        // method and api_key are put after the caller's params, so they override any same-named
        // entry. sk is only signed and sent when a session is used.
        val signed = buildMap {
            putAll(params)
            put("method", method)
            put("api_key", apiKey)
            if (sessionKey != null) put("sk", sessionKey)
        }
        // Keys are sorted and each key is joined to its value without separators, then the secret
        // is appended. For example, {method=m, api_key=k} gives "api_keykmethodm" followed by the
        // secret. api_sig and format are added later and so are left out of the signature.
        val toSign = signed.toSortedMap().entries.joinToString("") { it.key + it.value } + sharedSecret
        val signature = MessageDigest.getInstance("MD5")
            .digest(toSign.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        val url = apiRootProvider().toHttpUrl().newBuilder().apply {
            signed.forEach { (key, value) -> addQueryParameter(key, value) }
            addQueryParameter("api_sig", signature)
            addQueryParameter("format", "json")
        }.build()
        // The status code is ignored. A failure is recognised only through the body's error field
        // below.
        val (_, body) = executeRequest(Request.Builder().url(url).build())
        val root = json.parseToJsonElement(body) as? JsonObject ?: throw LastFmNoAnswerException(method)
        // The error code may arrive as a number or a string. For example, {"error":9} throws
        // LastFmException(9), which fetchRecentTracks may retry without the session.
        val error = root["error"].contentOf()?.toIntOrNull()
        if (error != null) throw LastFmException(error)
        root
    }

    // Runs [request] asynchronously and resumes with its status code and body; cancelling the
    // coroutine cancels the call.
    private suspend fun executeRequest(request: Request): Pair<Int, String> = suspendCancellableCoroutine { cont ->
        val call = okHttp.newCall(request)
        cont.invokeOnCancellation(CallCancelListener(call))
        call.enqueue(CodeBodyCallback(cont))
    }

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

    private companion object {
        // Error codes on which a session-signed read is retried once without the session.
        val READ_FALLBACK_CODES = setOf(4, 9, 13)
    }
}
