/*
 * Builds Navidrome `/api` album requests and turns their JSON replies into app models. Each
 * request builder checks its inputs and asks `NavidromeUrls.buildUrl` for a base URL, returning
 * null if either fails. Paged lists get a `_start`/`_end` window sorted by name ascending, and the
 * token goes in the `X-ND-Authorization` header as a bearer value. Parsing returns null for text
 * that is not JSON, and the typed field readers turn a wrong-typed field into null rather than
 * rejecting the whole row.
 */
package app.renlevo.android.api.librarydoctor

import app.renlevo.android.model.AlbumFilterKeys
import app.renlevo.android.model.NavidromeAlbumRow
import app.renlevo.android.model.NavidromeAlbumPage
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.HttpUrl
import okhttp3.Request

/** Builds Navidrome `/api` album requests and parses their JSON responses. */
object NavidromeApi {

    private val json = Json { ignoreUnknownKeys = true }

    private fun buildRequest(url: HttpUrl, token: String): Request =
        Request.Builder()
            .url(url)
            .header("X-ND-Authorization", "Bearer $token")
            .build()

    /**
     * `_end` is computed as start plus length, so start=40 and length=20 send `_start=40&_end=60`.
     */
    private fun HttpUrl.Builder.addPagingParameters(start: Int, length: Int): HttpUrl.Builder =
        addQueryParameter("_start", start.toString())
            .addQueryParameter("_end", (start + length).toString())
            .addQueryParameter("_sort", "name")
            .addQueryParameter("_order", "ASC")

    fun getAlbumRequest(serverUrl: String, albumId: String, token: String): Request? {
        // An empty id would make the path end at `album`, which is the list endpoint rather than
        // one album.
        if (albumId.isEmpty()) return null
        val url = NavidromeUrls.buildUrl(serverUrl, "api", "album", albumId) ?: return null
        return buildRequest(url, token)
    }

    /** Returns null unless `filterKey` is a known album filter key, `filterValue` is non-empty and `length` is positive. */
    fun getFilteredAlbumsRequest(
        serverUrl: String,
        filterKey: String,
        filterValue: String,
        libraryId: String?,
        start: Int,
        length: Int,
        token: String,
    ): Request? {
        // A bad key, empty value or non-positive length returns null before any URL is built, so
        // callers must treat null as "no request".
        if (!AlbumFilterKeys.isValidKey(filterKey) || filterValue.isEmpty() || length <= 0) return null
        val url = NavidromeUrls.buildUrl(serverUrl, "api", "album") ?: return null
        val builder = url.newBuilder()
            .addQueryParameter(filterKey, filterValue)
        // A null or empty library id leaves the `library_id` parameter out of the query entirely.
        if (!libraryId.isNullOrEmpty()) builder.addQueryParameter("library_id", libraryId)
        val finalUrl = builder.addPagingParameters(start, length).build()
        return buildRequest(finalUrl, token)
    }

    fun getAlbumListRequest(
        serverUrl: String,
        libraryId: String?,
        start: Int,
        length: Int,
        token: String,
    ): Request? {
        // A zero or negative page length would give `_end <= _start`, so no request is built.
        if (length <= 0) return null
        val url = NavidromeUrls.buildUrl(serverUrl, "api", "album") ?: return null
        val builder = url.newBuilder()
        if (!libraryId.isNullOrEmpty()) builder.addQueryParameter("library_id", libraryId)
        val finalUrl = builder.addPagingParameters(start, length).build()
        return buildRequest(finalUrl, token)
    }

    private fun parseJson(text: String): JsonElement? = try {
        json.parseToJsonElement(text)
    } catch (_: Exception) {
        null
    }

    /**
     * Only quoted JSON strings count; a number or JSON null under the key gives null.
     */
    private fun JsonObject.str(key: String): String? =
        (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun JsonObject.num(key: String): Double? =
        (get(key) as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toDoubleOrNull()

    /**
     * True only for an unquoted `true` literal; a missing key or the string "true" reads as false.
     */
    private fun JsonObject.bool(key: String): Boolean =
        (get(key) as? JsonPrimitive)?.takeIf { !it.isString }?.content == "true"

    /** Tag values may be arrays of strings or bare strings; other shapes are skipped. */
    private fun parseTags(element: JsonElement?): Map<String, List<String>> {
        val obj = element as? JsonObject ?: return emptyMap()
        val out = linkedMapOf<String, List<String>>()
        for ((key, value) in obj) {
            when {
                // An empty array passes `all` and is stored as an empty list; an array mixing
                // strings with other values is skipped.
                value is JsonArray && value.all { it is JsonPrimitive && it.isString } ->
                    out[key] = value.map { (it as JsonPrimitive).content }
                value is JsonPrimitive && value.isString ->
                    out[key] = listOf(value.content)
            }
        }
        return out
    }

    /** Parses the `tags` object of a tags response; null if the text is not a JSON object. */
    fun parseTagsResponse(text: String): Map<String, List<String>>? {
        // A root object without `tags` still yields an empty map, not null.
        val root = parseJson(text) as? JsonObject ?: return null
        return parseTags(root["tags"])
    }

    fun parseAlbums(text: String): NavidromeAlbumPage? {
        val array = parseJson(text) as? JsonArray ?: return null
        val rows = array.mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            // Rows that are not objects, or that lack a non-empty string id, are dropped from the
            // page.
            val id = obj.str("id")?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            val genreNames = (obj["genres"] as? JsonArray).orEmpty()
                .mapNotNull { (it as? JsonObject)?.str("name") }
            val flatGenre = obj.str("genre")
            // `maxYear` wins over `minYear`, and a year of 0 is later treated as absent.
            val year = (obj.num("maxYear") ?: obj.num("minYear"))?.toInt()
            val rating = obj.num("rating")?.toInt() ?: 0
            val createdAt = obj.str("createdAt")
            val libId = obj.num("libraryId")?.toInt()?.toString()
            // A duration of 245.6 rounds to 246 seconds. A missing or zero rating becomes null. A
            // starred album without `starredAt` gets the epoch timestamp so that it still reads as
            // starred.
            NavidromeAlbumRow(
                id = id,
                libraryId = libId,
                name = obj.str("name").orEmpty(),
                artist = obj.str("albumArtist"),
                artistId = obj.str("albumArtistId"),
                year = year?.takeIf { it > 0 },
                songCount = obj.num("songCount")?.toInt(),
                duration = obj.num("duration")?.let { Math.round(it).toInt() },
                playCount = obj.num("playCount")?.toInt(),
                userRating = rating.takeIf { it > 0 },
                created = createdAt,
                starredAt = if (obj.bool("starred")) (obj.str("starredAt") ?: "1970-01-01T00:00:00Z") else null,
                genre = flatGenre,
                genresList = genreNames.ifEmpty { listOfNotNull(flatGenre) },
                tags = parseTags(obj["tags"]),
            )
        }
        // The second value counts every element received, including dropped rows, so it can exceed
        // `rows.size`.
        return NavidromeAlbumPage(rows, array.size)
    }
}
