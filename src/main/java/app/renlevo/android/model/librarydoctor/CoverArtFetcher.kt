package app.renlevo.android.model.librarydoctor

import java.util.concurrent.CancellationException
import kotlin.Pair
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Fetches cover art from CoverArtArchive and MusicBrainz.
 */
object CoverArtFetcher {

    /** The Cover Art Archive's address: `renlevo.coverArtArchive` (system property) or `RENLEVO_COVER_ART_ARCHIVE`. */
    val coverArtArchiveUrl: String
        get() = (System.getProperty("renlevo.coverArtArchive") ?: System.getenv("RENLEVO_COVER_ART_ARCHIVE") ?: "https://coverartarchive.org").trimEnd('/')

    /** MusicBrainz's address: `renlevo.musicBrainz` (system property) or `RENLEVO_MUSICBRAINZ`. */
    val musicBrainzUrl: String
        get() = (System.getProperty("renlevo.musicBrainz") ?: System.getenv("RENLEVO_MUSICBRAINZ") ?: "https://musicbrainz.org").trimEnd('/')

    // ── Error model ───────────────────────────────────────────────────────────

    /**
     * Distinguishes a clean "no cover art found" result from an actual error.
     *
     * [NotFound] means no usable artwork was found, either because the server
     * replied without valid art or because the search returned nothing usable.
     *
     * [Failed] means a network request threw and, for the search, carries its
     * message; for the artwork requests only when no HTTP response was received.
     */
    internal sealed class CoverArtResult {
        class Found(val data: ByteArray, val url: String) : CoverArtResult()
        data object NotFound : CoverArtResult()
        data class Failed(val message: String) : CoverArtResult()
    }

    // ── Pure helpers ──────────────────────────────────────────────────────────

    /**
     * Returns "image/jpeg" or "image/png" based on magic bytes,
     * or null if the format is unrecognised.
     */
    internal fun detectImageMime(bytes: ByteArray): String? = when {
        // Length checks come first so short bodies cannot index out of range.
        bytes.size >= 3 &&
            bytes[0] == 0xFF.toByte() &&
            bytes[1] == 0xD8.toByte() &&
            bytes[2] == 0xFF.toByte() -> "image/jpeg"
        bytes.size >= 8 &&
            bytes.copyOfRange(0, 8).contentEquals(
                byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A),
            ) -> "image/png"
        else -> null
    }

    /**
     * Builds an ordered list of CoverArtArchive URLs to try for a MusicBrainz
     * Release ID, from most specific (`front-{maxSize}`) to least (`front`).
     */
    internal fun buildReleaseUrls(mbid: String, maxSize: Int): List<String> =
        buildCoverUrls("release", mbid, maxSize)

    /** Same as [buildReleaseUrls] for a Release Group ID. */
    internal fun buildReleaseGroupUrls(rgMbid: String, maxSize: Int): List<String> =
        buildCoverUrls("release-group", rgMbid, maxSize)

    private fun buildCoverUrls(type: String, mbid: String, maxSize: Int): List<String> =
        listOf("$type/$mbid/front-$maxSize", "$type/$mbid/front")
            .map { "$coverArtArchiveUrl/$it" }

    /** Builds the MusicBrainz release-group search URL for the given artist/album. */
    internal fun buildSearchUrl(artist: String, album: String): String {
        // Quotes are removed so a title cannot close the quoted phrase early; for example 12" Mix
        // becomes 12 Mix.
        val query = "releasegroup:\"${stripQuotes(album)}\" AND " +
            "artist:\"${stripQuotes(artist)}\""
        // limit=3 caps the loop in resolveCover at three release groups, which is at most six
        // artwork requests.
        return "$musicBrainzUrl/ws/2/release-group?query=${urlEncode(query)}&fmt=json&limit=3"
    }

    /**
     * RFC 3986 percent-encoding — leaves only unreserved characters
     * (A-Z a-z 0-9 - . _ ~) raw, encodes every other UTF-8 byte as %XX in uppercase.
     */
    internal fun urlEncode(s: String): String {
        val sb = StringBuilder()
        for (byte in s.toByteArray(Charsets.UTF_8)) {
            // Byte is signed, so mask to 0..255 before use; for example "é" is UTF-8 C3 A9, giving
            // -61 and 195, which is encoded as "%C3%A9".
            val b = byte.toInt() and 0xFF
            val c = b.toChar()
            if (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' ||
                c == '-' || c == '.' || c == '_' || c == '~'
            ) {
                sb.append(c)
            } else {
                // The high nibble then the low nibble; for example 0xC3 gives 'C' then '3'.
                sb.append('%').append("0123456789ABCDEF"[b shr 4]).append("0123456789ABCDEF"[b and 0xF])
            }
        }
        return sb.toString()
    }

    /**
     * Tries each URL in [urls] in order; returns the first successful HTTP 200
     * response whose body passes [isValid], or null if no attempt succeeds.
     *
     * [state] is updated on every network interaction so the caller can
     * distinguish "server replied but no art" (maps to [CoverArtResult.NotFound])
     * from "network genuinely threw" (maps to [CoverArtResult.Failed]).
     */
    internal suspend fun tryUrls(
        urls: List<String>,
        userAgent: String,
        fetch: suspend (url: String, userAgent: String) -> RawResponse,
        isValid: (ByteArray) -> Boolean,
        state: FetchState,
    ): Pair<ByteArray, String>? {
        for (url in urls) {
            try {
                val r = fetch(url, userAgent)
                // Set before the status check, so any reply, including 404 or 500, counts as a
                // response rather than an error.
                state.responded = true
                if (r.status == 200 && isValid(r.body)) return r.body to url
            } catch (e: CancellationException) {
                // Rethrown so cancelling the calling coroutine stops the loop instead of being
                // recorded as a failed URL and moving on to the next one.
                throw e
            } catch (e: Exception) {
                // Each throw overwrites the previous message, so only the last error survives.
                state.errorMessage = e.message ?: e.javaClass.simpleName
            }
        }
        return null
    }

    /**
     * Parses a MusicBrainz release-group search response and returns the
     * MBIDs of the release groups, or null if the JSON is malformed or
     * missing the "release-groups" array.
     */
    internal fun parseReleaseGroupIds(body: ByteArray): List<String>? {
        // Invalid JSON or UTF-8 problems become null instead of throwing, and so does a root that
        // is not an object.
        val root = runCatching {
            Json.parseToJsonElement(body.decodeToString())
        }.getOrNull() as? JsonObject ?: return null

        val groups = root["release-groups"] as? JsonArray ?: return null

        return groups.mapNotNull { el ->
            (el as? JsonObject)?.get("id")?.let { it as? JsonPrimitive }?.let {
                // Entries whose id is missing or not a string are skipped; an empty array yields
                // an empty list, which ends in NotFound.
                if (it.isString) it.content else null
            }
        }
    }

    // ── Suspend orchestrators ─────────────────────────────────────────────────

    /** Mutable accumulator updated during a cover-art fetch. */
    internal class FetchState {
        /** True once at least one HTTP response was received (any status code). */
        var responded: Boolean = false
        /**
         * The most recent exception message, or null if no request threw.
         * Non-null means at least one URL threw; used when [responded] is false
         * (total network failure) to classify as [CoverArtResult.Failed] vs [CoverArtResult.NotFound].
         */
        var errorMessage: String? = null
    }

    /**
     * Attempts to fetch a front-cover image for [mbid] from CoverArtArchive,
     * trying `/release/{mbid}/front-{maxSize}`, then `/front`.
     */
    internal suspend fun findFrontCover(
        mbid: String,
        maxSize: Int,
        userAgent: String = "MusicApp/1.0 ( https://musicapp.example )",
        fetch: suspend (url: String, userAgent: String) -> RawResponse,
        isValid: (ByteArray) -> Boolean,
    ): CoverArtResult {
        val state = FetchState()
        val hit = tryUrls(buildReleaseUrls(mbid, maxSize), userAgent, fetch, isValid, state)
        return hit?.let { CoverArtResult.Found(it.first, it.second) } ?: toResult(null, state)
    }

    /**
     * Full cover-art resolution pipeline.
     *
     * 1. Search MusicBrainz for up to 3 release-group MBIDs matching [artist]+[album].
     * 2. For each ID try front-{maxSize} then front.
     *
     * [beforeRequest] is called immediately before the MusicBrainz search request.
     */
    internal suspend fun resolveCover(
        artist: String,
        album: String,
        maxSize: Int,
        userAgent: String = "MusicApp/1.0 ( https://musicapp.example )",
        fetch: suspend (url: String, userAgent: String) -> RawResponse,
        beforeRequest: suspend () -> Unit,
        isValid: (ByteArray) -> Boolean,
    ): CoverArtResult {
        val state = FetchState()
        val searchUrl = buildSearchUrl(artist, album)
        // Runs only before the search; artwork requests never call it.
        beforeRequest()
        val ids = try {
            val r = fetch(searchUrl, userAgent)
            state.responded = true
            // A non-200 search reply or an unparsable body means NotFound, not Failed; no artwork
            // requests are made.
            if (r.status != 200) return CoverArtResult.NotFound
            parseReleaseGroupIds(r.body) ?: return CoverArtResult.NotFound
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A thrown search fails the whole resolution at once, without trying any artwork URLs.
            return CoverArtResult.Failed(e.message ?: e.javaClass.simpleName)
        }

        for (rgId in ids) {
            val hit = tryUrls(buildReleaseGroupUrls(rgId, maxSize), userAgent, fetch, isValid, state)
            if (hit != null) return CoverArtResult.Found(hit.first, hit.second)
        }
        // The search already set responded to true, so this yields NotFound even when every
        // artwork request threw.
        return toResult(null, state)
    }

    /**
     * Determines the correct [CoverArtResult] variant based on accumulated [state].
     *
     * - If [hit] is non-null → [CoverArtResult.Found]
     * - If a request threw AND no HTTP response was ever received
     *   → [CoverArtResult.Failed] (genuine connectivity/fetch error)
     * - Otherwise → [CoverArtResult.NotFound]
     */
    internal fun toResult(
        hit: Pair<ByteArray, String>?,
        state: FetchState,
    ): CoverArtResult {
        val message = state.errorMessage
        return when {
            hit != null -> CoverArtResult.Found(hit.first, hit.second)
            // A single response from any request outweighs any number of thrown requests and gives
            // NotFound.
            !state.responded && message != null -> CoverArtResult.Failed(message)
            else -> CoverArtResult.NotFound
        }
    }

    private fun stripQuotes(s: String): String = s.replace("\"", "")
}
