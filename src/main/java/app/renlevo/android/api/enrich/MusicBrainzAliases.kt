/*
 * Queries the MusicBrainz web service for artist aliases, artist IDs, release labels, release
 * groups, recording IDs and releases, decoding the JSON into small private DTOs. Each network
 * method first calls throttle, which takes a delay from the shared RateLimiter under a mutex and
 * sleeps outside it. It then builds an OkHttp request and runs it through execute, which turns
 * OkHttp's callback into a cancellable suspension. Search text goes through the companion
 * LuceneQueryBuilder, and alias results are kept in an in-memory map keyed by the trimmed,
 * lowercased artist name.
 */
package app.renlevo.android.api.enrich

import app.renlevo.android.model.RateLimiter
import app.renlevo.android.model.librarydoctor.CoverArtFetcher
import app.renlevo.android.model.librarydoctor.LibraryDoctorRelease
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * The injected nowMillis and sleep take the place of the system clock and delay in throttling and
 * in the 503 retry pause. root is the artist endpoint, and apiRoot derives the other endpoints
 * from it.
 */
class MusicBrainzAliases(
    private val okHttp: OkHttpClient,
    private val root: String = CoverArtFetcher.musicBrainzUrl + "/ws/2/artist/",
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val sleep: suspend (Long) -> Unit = { delay(it) },
) : LabelResolver, ReleaseLookup {

    // The DTOs declare only the fields they read, so any other field in a response is skipped
    // instead of failing the decode.
    private val json = Json { ignoreUnknownKeys = true }
    // Guards only the rate-limiter reservation in throttle, not the HTTP call itself.
    private val requestMutex = Mutex()
    private val rateLimiter = RateLimiter(1_000L)
    // Read and written only under cacheMutex, and it gains one entry per distinct name that was
    // fetched successfully.
    private val aliasCache: MutableMap<String, ArtistNames> = mutableMapOf()
    private val cacheMutex = Mutex()

    suspend fun findArtistAliases(artist: String): ArtistNames? {
        // "  Foo Band " and "foo band" share the key "foo band". A blank name returns null without
        // any request.
        val key = artist.trim().lowercase()
        if (key.isEmpty()) return null
        // The lock covers only this read and the later write, not the network call between them.
        val cached = cacheMutex.withLock { aliasCache[key] }
        if (cached != null) return cached
        // Lookup failures are not cached, so a later call retries.
        return runCatching { fetchArtistAliasesFromApi(key) }
            .onFailure { if (it is kotlinx.coroutines.CancellationException) throw it }
            .getOrNull()?.also {
            // Only a successful decode reaches this point. Exceptions were turned into null by
            // getOrNull, except cancellation, which is rethrown above so the caller's cancellation
            // still propagates.
            cacheMutex.withLock { aliasCache[key] = it }
        }
    }

    @Serializable private data class ArtistSearchDto(val artists: List<ArtistIdDto> = emptyList())
    @Serializable private data class ArtistIdDto(val id: String)
    // Reuses ArtistIdDto because only each recording's id is read.
    @Serializable private data class RecordingSearchDto(val recordings: List<ArtistIdDto> = emptyList())

    // One part of an artist credit: a name plus the text that joins it to the next name.
    @Serializable private data class CreditDto(val name: String? = null, val joinphrase: String? = null)
    @Serializable private data class MediumDto(val format: String? = null, @SerialName("track-count") val trackCount: Int? = null)
    @Serializable private data class ReleaseEntryDto(
        val id: String, val title: String? = null, val status: String? = null,
        val date: String? = null, val country: String? = null,
        @SerialName("track-count") val trackCount: Int? = null,
        @SerialName("artist-credit") val artistCredit: List<CreditDto>? = null,
        val media: List<MediumDto>? = null,
    ) {
        /**
         * Credits [{name "A", joinphrase " & "}, {name "B"}] give the artist "A & B". An empty
         * date string becomes null.
         */
        fun toRelease(): LibraryDoctorRelease {
            val artist = artistCredit?.joinToString("") { "${it.name ?: ""}${it.joinphrase ?: ""}" } ?: ""
            // For media with track counts 10 and 12 and no release-level count, the track count is
            // 22. If no medium has a count, it stays null instead of 0.
            val media2 = media ?: emptyList()
            // Without a release-level track count, fall back to the sum over all media.
            return LibraryDoctorRelease(
                id,
                title ?: "",
                artist,
                date?.takeIf { it.isNotEmpty() },
                country,
                trackCount ?: media2.mapNotNull { it.trackCount }.sum().takeIf { media2.mapNotNull { m -> m.trackCount }.isNotEmpty() },
                media2.mapNotNull { it.format }.distinct(),
                status,
            )
        }
    }
    // The shape of the artist lookup with inc=aliases: the primary name plus its alias names.
    @Serializable private data class ArtistDto(
        val name: String? = null,
        val aliases: List<AliasDto> = emptyList(),
    )

    @Serializable private data class ReleaseSearchDto(val releases: List<ReleaseEntryDto> = emptyList())

    @Serializable private data class AliasDto(val name: String? = null)

    @Serializable private data class LabelInfo(val name: String? = null)
    // Accepts either a labels list or a single label object. resolveLabel prefers the first entry
    // of the list.
    @Serializable private data class LabelRelease(
        val labels: List<LabelInfo>? = null,
        val label: LabelInfo? = null,
    )
    @Serializable private data class LabelSearch(val releases: List<LabelRelease> = emptyList())

    // The default root ".../ws/2/artist/" becomes ".../ws/2/". A root not ending in "artist/" is
    // returned unchanged.
    private fun apiRoot(): String = root.removeSuffix("artist/")

    // Sets Accept to JSON alongside the fmt=json query parameter added by each caller.
    private fun buildRequest(url: HttpUrl, userAgent: String): Request =
        Request.Builder()
            .url(url)
            .header("User-Agent", userAgent)
            .header("Accept", "application/json")
            .build()

    // Fetches the artist path built from the already lowercased key. Names and aliases are
    // trimmed, and blank or missing aliases are dropped.
    private suspend fun fetchArtistAliasesFromApi(name: String): ArtistNames {
        return withContext(Dispatchers.IO) {
            throttle()
            val url = (root + name).toHttpUrl().newBuilder()
                .addQueryParameter("inc", "aliases")
                .addQueryParameter("fmt", "json")
                .build()
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "RenleVo/0.9 (contact@mail.example)")
                .build()
            val body = execute(request)
            val dto = json.decodeFromString<ArtistDto>(body)
            ArtistNames(
                dto.name.orEmpty().trim(),
                dto.aliases.mapNotNull { it.name?.trim()?.takeIf { n -> n.isNotEmpty() } },
            )
        }
    }

    // Waits until the rate limiter allows the next request.
    private suspend fun throttle() {
        // The sleep happens after the lock is released, so a waiting caller does not block other
        // callers from taking their own reservation.
        val waitMs = requestMutex.withLock { rateLimiter.reserveDelay(nowMillis()) }
        if (waitMs <= 0L) return
        sleep(waitMs)
    }

    // Bridges OkHttp's asynchronous enqueue to a suspension. It resumes with the body text on a
    // 2xx response and otherwise throws an AppError.Network error.
    private suspend fun execute(request: Request): String = suspendCancellableCoroutine { cont ->
        val call = okHttp.newCall(request)
        // Cancelling the coroutine cancels the HTTP call, which then reports a failure that the
        // isCancelled checks ignore.
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (!cont.isCancelled) cont.resumeWithException(AppError.Network.Unknown(e))
            }
            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including the early returns.
                response.use {
                    if (it.isSuccessful) {
                        val body = try {
                            it.body?.string()
                        } catch (e: IOException) {
                            if (!cont.isCancelled) cont.resumeWithException(AppError.Network.Unknown(e))
                            return
                        } ?: return cont.resumeWithException(AppError.Network.Unknown())
                        cont.resume(body)
                    } else {
                        // Non-2xx responses carry their status code so callers such as
                        // executeWithRetry can match on it.
                        val status = it.code
                        cont.resumeWithException(AppError.Network.HttpStatus(status))
                    }
                }
            }
        })
    }

    // A 503 from the service is retried once after a short pause.
    private suspend fun executeWithRetry(request: Request): String {
        return try {
            execute(request)
        } catch (e: AppError.Network.HttpStatus) {
            // Only a 503 is retried, once after 2000 ms. A failure on the second attempt
            // propagates unchanged.
            if (e.code == 503) { sleep(2_000L); execute(request) }
            else throw e
        }
    }

    // The first artist the search finds, or null when it finds none.
    override suspend fun lookupArtistMbid(name: String): String? =
        json.decodeFromString<ArtistSearchDto>(searchArtistsJson(name)).artists.firstOrNull()?.id

    // Any HTTP error status yields "{}", which decodes to an empty artist list through the default
    // value, so lookupArtistMbid returns null instead of throwing.
    override suspend fun searchArtistsJson(artist: String): String {
        return withContext(Dispatchers.IO) {
            throttle()
            val url = (apiRoot() + "artist").toHttpUrl().newBuilder()
                .addQueryParameter("query", "artist:\"${LuceneQueryBuilder.escapePhrase(artist)}\"")
                .addQueryParameter("fmt", "json")
                .build()
            val request = buildRequest(
                url,
                "RenleVo/0.9 (contact@mail.example)",
            )
            try {
                execute(request)
            } catch (e: AppError.Network.HttpStatus) {
                "{}"
            }
        }
    }

    override suspend fun resolveLabel(artist: String, release: String): String? {
        return withContext(Dispatchers.IO) {
            throttle()
            // For release "X" and artist "Y", the query is release:"X" AND artist:"Y" AND
            // status:official, and only the top hit is requested.
            val url = (apiRoot() + "release").toHttpUrl().newBuilder()
                .addQueryParameter(
                    "query",
                    "${LuceneQueryBuilder.releaseQuery(release, artist)} AND status:official",
                )
                .addQueryParameter("limit", "1")
                .addQueryParameter("inc", "labels")
                .addQueryParameter("fmt", "json")
                .build()
            val request = buildRequest(
                url,
                "RenleVo/0.9 (contact@mail.example)",
            )
            val body = try {
                execute(request)
            } catch (e: AppError.Network.HttpStatus) {
                // An HTTP error status means no label. Network and decoding errors still
                // propagate.
                return@withContext null
            }
            val parsed = json.decodeFromString<LabelSearch>(body)
            val first = parsed.releases.firstOrNull()
            first?.labels?.firstOrNull()?.name ?: first?.label?.name
        }
    }

    // Pages through at most three result pages of release groups.
    override suspend fun fetchReleaseGroups(artist: String): List<ReleaseGroupEntry> {
        return withContext(Dispatchers.IO) {
            val all = mutableListOf<ReleaseGroupEntry>()
            var offset = 0
            // Each page holds up to 100 entries. For a reported count of 250, the offsets go 0,
            // 100, 200, and the third page reaches 250 and returns. For 500, the loop ends after
            // three pages with 300 entries.
            repeat(3) {
                throttle()
                val url = (apiRoot() + "release-group").toHttpUrl().newBuilder()
                    .addQueryParameter("artist", artist)
                    .addQueryParameter("type", "album|ep|single")
                    .addQueryParameter("limit", "100")
                    .addQueryParameter("offset", offset.toString())
                    .addQueryParameter("fmt", "json")
                    .build()
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", "RenleVo/0.9 (contact@mail.example)")
                    .build()
                val body = execute(request)
                val dto = json.decodeFromString<ReleaseGroupBrowse>(body)
                all.addAll(dto.releaseGroups)
                offset += dto.releaseGroups.size
                // A missing total count compares offset with itself, so the browse stops after the
                // first page. An empty page also stops it.
                if (dto.releaseGroups.isEmpty() || offset >= (dto.releaseGroupCount ?: offset)) {
                    return@withContext all
                }
            }
            all
        }
    }

    /** The recording of [title] by [artist]: [recordingMbid] when known, else the first one MusicBrainz finds; null when it finds none or can't be asked. */
    suspend fun resolveRecordingId(artist: String, title: String, recordingMbid: String?): String? {
        // A non-blank known ID is returned without a request or a throttle wait.
        if (!recordingMbid.isNullOrBlank()) return recordingMbid
        // Any exception other than cancellation, including HTTP errors left after the 503 retry
        // and decoding errors, turns into null.
        return try { withContext(Dispatchers.IO) {
            throttle()
            val url = (apiRoot() + "recording").toHttpUrl().newBuilder()
                .addQueryParameter("query", LuceneQueryBuilder.recordingQuery(artist, title))
                .addQueryParameter("limit", "1")
                .addQueryParameter("fmt", "json")
                .build()
            json.decodeFromString<RecordingSearchDto>(executeWithRetry(buildRequest(url, "RenleVo/0.9 (contact@mail.example)")))
                .recordings.firstOrNull()?.id
        } } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) { null }
    }

    // The requested limit is clamped to 1..25, so 0 asks for 1 and 100 asks for 25.
    suspend fun searchReleases(title: String, artist: String, limit: Int, userAgent: String): List<LibraryDoctorRelease> {
        return withContext(Dispatchers.IO) {
            throttle()
            val url = (apiRoot() + "release").toHttpUrl().newBuilder()
                .addQueryParameter("query", LuceneQueryBuilder.releaseQuery(title, artist))
                .addQueryParameter("limit", limit.coerceIn(1, 25).toString())
                .addQueryParameter("fmt", "json")
                .build()
            executeWithRetry(buildRequest(url, userAgent)).let { json.decodeFromString<ReleaseSearchDto>(it).releases.map { r -> r.toRelease() } }
        }
    }

    suspend fun fetchRelease(id: String, userAgent: String): LibraryDoctorRelease {
        return withContext(Dispatchers.IO) {
            throttle()
            // The inc value is added pre-encoded so its plus sign stays literal instead of
            // becoming %2B.
            val url = (apiRoot() + "release").toHttpUrl().newBuilder()
                .addPathSegment(id)
                .addEncodedQueryParameter("inc", "artist-credits+media")
                .addQueryParameter("fmt", "json")
                .build()
            executeWithRetry(buildRequest(url, userAgent)).let { json.decodeFromString<ReleaseEntryDto>(it).toRelease() }
        }
    }

    companion object LuceneQueryBuilder {
        /**
         * Backslash-escapes every Lucene operator character, for example "a+b" becomes "a\+b".
         */
        fun escapeQuery(s: String): String = buildString {
            for (c in s) {
                if (c in "+-&|!(){}[]^\"~*?:\\/") append('\\')
                append(c)
            }
        }

        /**
         * Inside a quoted phrase only quotes and backslashes need escaping. For example, say "hi"
         * becomes say \"hi\".
         */
        fun escapePhrase(s: String): String = buildString {
            for (c in s) {
                if (c == '"' || c == '\\') append('\\')
                append(c)
            }
        }

        /**
         * Both values are escaped phrases joined with AND, so each must match as a whole phrase in
         * its field.
         */
        fun releaseQuery(release: String, artist: String): String {
            return "release:\"${escapePhrase(release)}\" AND artist:\"${escapePhrase(artist)}\""
        }

        /**
         * Builds artist:"..." AND recording:"...", with the arguments in the opposite order from
         * releaseQuery.
         */
        fun recordingQuery(artist: String, recording: String): String {
            return "artist:\"${escapePhrase(artist)}\" AND recording:\"${escapePhrase(recording)}\""
        }
    }
}
