/*
 * Builds OkHttp requests for a music server's REST endpoints and turns the JSON it returns into
 * the app's row and item models. Every request URL is composed by buildUrl from a configured base
 * string, and an unparsable base makes the builder return null instead of throwing. Only the login
 * request is also gated by isAllowedUrl, which accepts HTTPS for any host and plain HTTP only for
 * hosts that isPrivateHost recognises from their text. The token that parseToken pulls from the
 * login reply is sent as a bearer value in the X-ND-Authorization header of the other requests.
 * The parsers share one lenient array reader: an unreadable body yields null, while malformed rows
 * are dropped one by one.
 */
package app.renlevo.android.api.librarydoctor

import java.net.Inet6Address
import java.net.InetAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object NavidromeApi2 {
    private val json = Json { ignoreUnknownKeys = true }

    /** Builds a server endpoint URL from the configured base, tolerating a trailing slash. */
    fun buildUrl(base: String, vararg parts: String): HttpUrl? {
        // An invalid base yields null here, and every request builder passes that null straight
        // back to its caller.
        val current = base.toHttpUrlOrNull() ?: return null
        val builder = current.newBuilder()
        if (current.pathSegments.lastOrNull()?.isEmpty() == true) {
            builder.removePathSegment(current.pathSegments.size - 1)
        }
        for (part in parts) {
            // addPathSegment percent-encodes its argument, so an id containing a slash still stays
            // a single segment.
            builder.addPathSegment(part)
        }
        return builder.build()
    }

    /** Allows HTTPS everywhere, and cleartext only for private/local server addresses. */
    fun isAllowedUrl(url: HttpUrl): Boolean {
        val scheme = url.scheme.lowercase()
        // The host is judged by its text alone, with no name lookup, so a public name that
        // resolves to a LAN address is still refused over HTTP.
        return scheme == "https" || (scheme == "http" && isPrivateHost(url.host))
    }

    /**
     * True for loopback, RFC1918, IPv6 ULA (fc00::/7), link-local (fe80::/10, fe80%zone),
     * IPv4-mapped IPv6 (::ffff:a.b.c.d), single-label hostnames, and .local mDNS names.
     */
    fun isPrivateHost(host: String): Boolean {
        // Normalises the host before classifying it by removing brackets, an IPv6 zone suffix and
        // trailing dots. For example, [fe80::1%wlan0] becomes fe80::1 and nas.local. becomes
        // nas.local.
        var h = host.trim().lowercase()
        if (h.startsWith("[") && h.endsWith("]")) h = h.substring(1, h.length - 1)
        val zone = h.indexOf('%')
        if (zone >= 0) h = h.substring(0, zone)
        while (h.endsWith(".")) h = h.dropLast(1)
        if (h.isEmpty()) return false

        parseIpv4(h)?.let { return isPrivateIpv4(it) }

        if (h.contains(":")) {
            // Limits the text to hex digits, colons and dots, so only address literals are passed
            // to InetAddress.
            if (!h.all { it.isDigit() || it in 'a'..'f' || it == ':' || it == '.' }) return false
            val addr = try {
                InetAddress.getByName(h)
            } catch (e: Exception) {
                return false
            }
            // Masks each byte with 0xFF so the checks below compare unsigned values 0 to 255.
            val bytes = addr.address.map { it.toInt() and 0xFF }
            if (addr is Inet6Address) {
                if (bytes == List(15) { 0 } + listOf(1)) return true // ::1
                // For example, fd12::1 starts with 0xfd, and 0xfd and 0xfe equals 0xfc, so it
                // counts as a unique local address.
                if (bytes[0] and 0xfe == 0xfc) return true // fc00::/7 ULA
                // The second byte must have its top two bits set to 10, which accepts fe80 through
                // febf.
                if (bytes[0] == 0xfe && bytes[1] and 0xc0 == 0x80) return true // fe80::/10
                val isV4Mapped = bytes.subList(0, 10).all { it == 0 } &&
                    bytes[10] == 0xff && bytes[11] == 0xff
                if (isV4Mapped) return isPrivateIpv4(bytes.subList(12, 16))
                return false
            }
            if (bytes.size == 4) return isPrivateIpv4(bytes)
            return false
        }

        // Applies to text that has no colon and is not a dotted quad. For example, localhost and
        // nas are accepted, nas.local is accepted, and example.com is refused.
        return h.endsWith(".local") || !h.contains(".")
    }

    /**
     * The return null inside map is a non-local return from parseIpv4, so one bad part rejects the
     * whole string. Leading zeros are accepted, so 010 reads as 10.
     */
    private fun parseIpv4(s: String): List<Int>? {
        val parts = s.split(".")
        if (parts.size != 4) return null
        val octets = parts.map { part ->
            if (part.isEmpty() || part.length > 3 || !part.all { it.isDigit() }) return null
            val n = part.toInt()
            if (n > 255) return null
            n
        }
        return octets
    }

    /**
     * Only the first two octets are inspected. The ranges covered are 10/8, 127/8, 172.16/12,
     * 192.168/16, 169.254/16 and 100.64/10, and a list whose size is not four gives false.
     */
    fun isPrivateIpv4(octets: List<Int>): Boolean {
        if (octets.size != 4) return false
        val a = octets[0]
        val b = octets[1]
        return when {
            a == 10 -> true
            a == 127 -> true
            a == 172 && b in 16..31 -> true
            a == 192 && b == 168 -> true
            a == 169 && b == 254 -> true
            a == 100 && b in 64..127 -> true
            else -> false
        }
    }

    /**
     * This is the only builder that checks isAllowedUrl, so credentials are never put into a
     * request aimed at plain HTTP on a public host. buildJsonObject escapes quotes inside the
     * username and password.
     */
    fun loginRequest(base: String, username: String, password: String): Request? {
        val url = buildUrl(base, "auth", "login") ?: return null
        if (!isAllowedUrl(url)) return null
        val body = buildJsonObject {
            put("username", username)
            put("password", password)
        }.toString()
        return Request.Builder()
            .url(url)
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
    }

    fun songInfoRequest(base: String, id: String, token: String): Request? {
        val url = buildUrl(base, "api", "song", id) ?: return null
        return Request.Builder()
            .url(url)
            .header("X-ND-Authorization", "Bearer $token")
            .build()
    }

    /**
     * The window is computed as start plus count. For example, start 100 and count 50 send
     * _start=100&_end=150, sorted by id.
     */
    fun songListRequest(base: String, start: Int, count: Int, token: String): Request? {
        val url = buildUrl(base, "api", "song") ?: return null
        val full = url.newBuilder()
            .addQueryParameter("_start", "$start")
            .addQueryParameter("_end", "${start + count}")
            .addQueryParameter("_sort", "id")
            .addQueryParameter("_order", "ASC")
            .build()
        return Request.Builder()
            .url(full)
            .header("X-ND-Authorization", "Bearer $token")
            .build()
    }

    /**
     * Top library items by the server's `play_count` for one resource — `_sort=play_count&_order=DESC`.
     * [limit] is the row count (`_start=0&_end=limit`). The resulting rows parse via [parseChartItems]
     * on the caller's [type].
     */
    fun topItemsRequest(
        base: String,
        type: LibraryResourceType,
        limit: Int,
        token: String,
    ): Request? {
        // A zero or negative limit yields no request rather than an empty window.
        if (limit <= 0) return null
        val url = buildUrl(base, "api", type.resource) ?: return null
        val full = url.newBuilder()
            .addQueryParameter("_start", "0")
            .addQueryParameter("_end", "$limit")
            .addQueryParameter("_sort", "play_count")
            .addQueryParameter("_order", "DESC")
            .build()
        return Request.Builder()
            .url(full)
            .header("X-ND-Authorization", "Bearer $token")
            .build()
    }

    /**
     * One page of the server's scrobble log for the window `[fromMs, toMs]` (sent in seconds).
     * `_start`/`_end` are sequential offsets (`_end` = `_start + count`), sorted by
     * `submission_time` ascending.
     */
    fun scrobbleRequest(
        base: String,
        fromMs: Long,
        toMs: Long,
        start: Int,
        count: Int,
        token: String,
    ): Request? {
        // The milliseconds are converted to seconds by integer division, which truncates, so 5999
        // becomes 5.
        if (count <= 0) return null
        val url = buildUrl(base, "api", "scrobble") ?: return null
        val full = url.newBuilder()
            .addQueryParameter("_start", "$start")
            .addQueryParameter("_end", "${start + count}")
            .addQueryParameter("_sort", "submission_time")
            .addQueryParameter("_order", "ASC")
            .addQueryParameter("from", "${fromMs / 1000}")
            .addQueryParameter("to", "${toMs / 1000}")
            .build()
        return Request.Builder()
            .url(full)
            .header("X-ND-Authorization", "Bearer $token")
            .build()
    }

    /**
     * `/api/song` filtered by repeated `id` params: fetches exactly the given songs in one round-trip.
     */
    fun songsByIdsRequest(base: String, ids: List<String>, token: String): Request? {
        // _end is set to the number of ids so that one page can hold every match. Duplicate ids
        // are sent twice and also enlarge _end.
        if (ids.isEmpty()) return null
        val url = buildUrl(base, "api", "song") ?: return null
        val builder = url.newBuilder()
        for (id in ids) builder.addQueryParameter("id", id)
        builder.addQueryParameter("_start", "0").addQueryParameter("_end", "${ids.size}")
        return Request.Builder()
            .url(builder.build())
            .header("X-ND-Authorization", "Bearer $token")
            .build()
    }

    /**
     * This is the shared reader for every array parser. Invalid text or a JSON value that is not
     * an array gives null, which the callers return as a failed parse.
     */
    private fun parseSongArray(body: String): JsonArray? =
        try {
            json.parseToJsonElement(body) as? JsonArray
        } catch (e: Exception) {
            null
        }

    /**
     * A missing key, JSON null, a number or an object all read as an empty string; only JSON
     * strings pass through.
     */
    private fun JsonObject.getString(key: String): String = (this[key] as? JsonPrimitive)
        ?.takeIf { it.isString }?.content.orEmpty()

    /**
     * A quoted number such as "3.5" is rejected. JSON null also gives null, because its content
     * "null" does not parse as a double.
     */
    private fun JsonObject.getDouble(key: String): Double? {
        val primitive = (this[key] as? JsonPrimitive) ?: return null
        if (primitive.isString) return null
        return primitive.content.toDoubleOrNull()
    }

    /**
     * Rows without a mediaFileId, or whose submissionTime is missing or not positive, are dropped.
     * The kept value is multiplied by 1000 in attachSongs to give playedAtMs.
     */
    fun parseScrobbles(body: String): List<NavidromeScrobbleRow>? {
        val array = parseSongArray(body) ?: return null
        return array.mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            val songId = obj.getString("mediaFileId").ifEmpty { null } ?: return@mapNotNull null
            val ms = (obj.getDouble("submissionTime") ?: 0.0).toLong()
            if (ms <= 0) null else NavidromeScrobbleRow(songId, ms)
        }
    }

    /**
     * Rows without a string id are dropped, and the other missing fields become empty strings. The
     * duration is rounded to the nearest whole number, so 213.6 becomes 214, and a missing
     * duration becomes 0.
     */
    fun parseSongs(body: String): List<KeyedItem>? {
        val array = parseSongArray(body) ?: return null
        return array.mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            val id = obj.getString("id").ifEmpty { null } ?: return@mapNotNull null
            KeyedItem(
                id = id,
                title = obj.getString("title"),
                artist = obj.getString("artist"),
                artistId = obj.getString("artistId"),
                album = obj.getString("album"),
                albumId = obj.getString("albumId"),
                duration = Math.round(obj.getDouble("duration") ?: 0.0).toInt(),
            )
        }
    }

    /**
     * A scrobble whose song is absent from the map is dropped, so the output can be shorter than
     * rows while keeping their order.
     */
    fun attachSongs(rows: List<NavidromeScrobbleRow>, songs: Map<String, KeyedItem>): List<NavidromeServerPlay> =
        rows.mapNotNull { row ->
            val song = songs[row.songId] ?: return@mapNotNull null
            NavidromeServerPlay(
                songId = row.songId,
                playedAtMs = row.submissionTime * 1000,
                title = song.title,
                artist = song.artist,
                artistId = song.artistId,
                album = song.album,
                albumId = song.albumId,
                durationSeconds = song.duration,
            )
        }

    /**
     * Songs take their name from title and also carry artist and albumId, while other resource
     * types use name and leave both null. playCount is truncated, so 2.9 becomes 2, and rows whose
     * count is zero or missing are dropped.
     */
    fun parseChartItems(body: String, type: LibraryResourceType): List<ChartItem>? {
        val array = parseSongArray(body) ?: return null
        val isSong = type == LibraryResourceType.SONGS
        return array.mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            val id = obj.getString("id").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            val name = obj.getString(if (isSong) "title" else "name").takeIf { it.isNotEmpty() }
                ?: return@mapNotNull null
            val playCount = (obj.getDouble("playCount") ?: 0.0).toInt()
            if (playCount <= 0) return@mapNotNull null
            ChartItem(
                id = id,
                name = name,
                artist = if (isSong) obj.getString("artist").takeIf { it.isNotEmpty() } else null,
                albumId = if (isSong) obj.getString("albumId").takeIf { it.isNotEmpty() } else null,
                playCount = playCount,
            )
        }
    }

    /**
     * One `/api/song` page: the id, path and lyrics of each row, plus the raw row count.
     */
    fun parseSongPage(body: String): NavidromeSongPage? {
        // Unlike the other parsers, this one keeps an empty id or path as long as it is a JSON
        // string. A missing lyrics field becomes an empty string.
        val array = parseSongArray(body) ?: return null
        val rows = array.mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            val id = (obj["id"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return@mapNotNull null
            val path = (obj["path"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return@mapNotNull null
            TrackInfo(songId = id, filePath = path, json = obj.getString("lyrics"))
        }
        // rowsSent counts every array element, including the dropped ones, so it can exceed
        // rows.size.
        return NavidromeSongPage(rows = rows, rowsSent = array.size)
    }

    /** True for 2xx–4xx statuses other than the transient 408/429. */
    fun isNonRetryableStatus(code: Int): Boolean = code in 200..499 && code != 408 && code != 429

    /**
     * jsonObject throws for a reply that is not an object, and the catch turns that into null. A
     * JSON null or an empty token also gives null, and a numeric token is returned as its text.
     */
    fun parseToken(body: String): String? = try {
        val obj = json.parseToJsonElement(body).jsonObject
        (obj["token"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotEmpty() }
    } catch (e: Exception) {
        null
    }

    /**
     * A path made only of whitespace counts as absent, as does a missing path or an unparsable
     * reply.
     */
    fun parsePath(body: String): String? = try {
        val obj = json.parseToJsonElement(body).jsonObject
        (obj["path"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        null
    }

    /**
     * The fallback is returned for null, empty and whitespace-only input; otherwise s is returned
     * unchanged.
     */
    fun ifBlank(s: String?, fallback: String): String =
        if (s.isNullOrBlank()) fallback else s

    /** The path the server stores for a song when it gave one, else the path the song carries. */
    fun resolveTrackPath(storedPath: String?, trackPath: String?): String = ifBlank(storedPath, trackPath.orEmpty())
}
