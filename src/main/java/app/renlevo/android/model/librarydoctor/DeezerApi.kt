package app.renlevo.android.model.librarydoctor

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * The Deezer artist search the artist images come from. Its address is the setting
 * `renlevo.deezerApi` (system property) or `RENLEVO_DEEZER_API` (environment), else api.deezer.com.
 */
object DeezerApi {
    val baseUrl: String
        get() = (System.getProperty("renlevo.deezerApi") ?: System.getenv("RENLEVO_DEEZER_API") ?: "https://api.deezer.com").trimEnd('/')

    sealed class SearchResult {
        data class Artists(val artists: List<DeezerArtist>) : SearchResult()
        data class ErrorResult(val code: Int) : SearchResult()
    }

    fun buildArtistSearchUrl(artistName: String): String =
        "$baseUrl/search/artist?q=${CoverArtFetcher.urlEncode(artistName)}&limit=10"

    /** The search answer, or null when the body is no search answer. */
    fun parseSearchResponse(body: ByteArray?): SearchResult? {
        val root = runCatching { Json.parseToJsonElement(body?.decodeToString() ?: return null) }.getOrNull() as? JsonObject ?: return null
        (root["error"] as? JsonObject)?.let { return SearchResult.ErrorResult((it["code"] as? JsonPrimitive)?.intOrNull ?: 0) }
        val data = root["data"] as? JsonArray ?: return null
        return SearchResult.Artists(data.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            fun str(k: String) = (o[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
            DeezerArtist(
                id = (o["id"] as? JsonPrimitive)?.longOrNull ?: return@mapNotNull null,
                name = str("name") ?: return@mapNotNull null,
                fans = (o["nb_fan"] as? JsonPrimitive)?.intOrNull ?: 0,
                link = str("link"),
                pictureXl = str("picture_xl"),
                pictureMedium = str("picture_medium"),
            )
        })
    }

    /** Deezer's "quota exceeded" error. */
    fun isRateLimitError(code: Int): Boolean = code == 4

    /** The artist of the same folded name with the most fans; null when none has that name. */
    fun findBestArtistMatch(artistName: String, artists: List<DeezerArtist>): DeezerArtist? {
        val wanted = LyricsMatcher.normalizeForMatch(artistName)
        if (wanted.isEmpty()) return null
        return artists.filter { LyricsMatcher.normalizeForMatch(it.name) == wanted }.maxByOrNull { it.fans }
    }

    /** A JPEG whose size [dimension] can read, at least 200 pixels each way. */
    fun isValidJpegCover(image: ByteArray, dimension: (ByteArray) -> IntArray?): Boolean {
        if (CoverArtFetcher.detectImageMime(image) != "image/jpeg") return false
        val size = dimension(image) ?: return false
        return size.size >= 2 && size[0] >= 200 && size[1] >= 200
    }
}
