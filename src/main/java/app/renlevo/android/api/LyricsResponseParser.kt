package app.renlevo.android.api

import app.renlevo.android.api.ApiErrors.ApiException
import app.renlevo.android.api.dto.StructuredLyricsDto
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Tolerant parse of a structuredLyrics array.
 *
 * Each entry is parsed independently so one bad block does not discard the rest. offset: absent,
 * number, or stringified number accepted; fractions are rounded; unusable values are dropped from
 * the block before decoding.
 */
internal object LyricsResponseParser {

    fun parseLyrics(json: Json, element: JsonElement?): List<StructuredLyricsDto> = when (element) {
        is JsonArray -> parseArrayItems(json, element)
        else -> emptyList()
    }

    private fun parseArrayItems(json: Json, array: JsonArray): List<StructuredLyricsDto> {
        val out = ArrayList<StructuredLyricsDto>()
        var firstFailure: Exception? = null
        for (item in array) {
            try {
                // Shape checks run before decoding so a malformed entry is recorded as a failure
                // and skipped, not decoded with defaults.
                val candidate = item as? JsonObject ?: throw ApiException()
                if ((candidate["synced"] as? JsonPrimitive)?.booleanOrNull == null) throw ApiException()
                if (candidate["line"] !is JsonArray) throw ApiException()
                out += json.decodeFromJsonElement(
                    StructuredLyricsDto.serializer(),
                    normalizeOffset(candidate),
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only the first failure is kept, to report if nothing decodes.
                if (firstFailure == null) firstFailure = e
            }
        }
        // Throws only when every entry failed; an empty array or partial success returns what
        // decoded.
        if (out.isEmpty() && firstFailure != null) {
            throw firstFailure as? ApiErrors ?: ApiException(firstFailure)
        }
        return out
    }

    /**
     * Null when absent, JSON null, unparseable, or too large for sane lyric offsets
     * (guards Int overflow for out-of-range doubles too).
     */
    fun parseIntOrNull(element: JsonElement?): Int? {
        val prim = element as? JsonPrimitive ?: return null
        if (prim is JsonNull) return null
        val raw = prim.content.trim()

        // Whole numbers come first, so "1500" keeps full precision instead of passing through
        // Double.
        prim.longOrNull?.let { v -> if (abs(v) < MAX_OFFSET_ABS) return v.toInt() }
        raw.toLongOrNull()?.let { v -> if (abs(v) < MAX_OFFSET_ABS) return v.toInt() }

        // Fractional values round to nearest, halves to even: "1500.6" gives 1501, 2.5 gives 2.
        val d = prim.doubleOrNull ?: raw.toDoubleOrNull() ?: return null
        // Rejects NaN and infinities as well as values out of range.
        if (abs(d) <= Double.MAX_VALUE && abs(d) < MAX_OFFSET_ABS.toDouble()) return Math.rint(d).toInt()
        return null
    }

    private fun normalizeOffset(obj: JsonObject): JsonObject {
        if (!obj.containsKey("offset")) return obj
        val normalized = parseIntOrNull(obj["offset"])
        val mutable = obj.toMutableMap()
        // An unusable offset is removed rather than kept, so it cannot make decoding of the whole
        // block fail.
        if (normalized == null) {
            mutable.remove("offset")
        } else {
            mutable["offset"] = JsonPrimitive(normalized)
        }
        return JsonObject(mutable)
    }

    fun isDefaultKind(dto: StructuredLyricsDto): Boolean {
        val kind = dto.kind
        return kind.isNullOrBlank() || kind.equals("main", ignoreCase = true)
    }

    /** At least one line with non-whitespace text (accepts punctuation-only lines). */
    fun hasNonBlankLine(dto: StructuredLyricsDto): Boolean = dto.line.any { it.value.isNotBlank() }

    /**
     * Prefer non-blank content, then a "main"/missing kind, then [synced], then array order.
     * Returns null only when [parsed] is empty.
     */
    fun pickBest(parsed: List<StructuredLyricsDto>): StructuredLyricsDto? {
        val withContent = parsed.filter { hasNonBlankLine(it) }
        if (withContent.isEmpty()) {
            // With no displayable text, a block is still returned, preferring the default kind.
            return parsed.firstOrNull { isDefaultKind(it) } ?: parsed.firstOrNull()
        }
        val defaultPool = withContent.filter { isDefaultKind(it) }
        val pool = if (defaultPool.isNotEmpty()) defaultPool else withContent
        // pool is non-empty here, so first() cannot throw.
        return pool.firstOrNull { it.synced } ?: pool.first()
    }

    /**
     * Below Int.MAX_VALUE, so accepted values convert to Int without overflow.
     */
    private const val MAX_OFFSET_ABS = 1_000_000_000L
}
