/*
 * Wraps the default kotlinx JSON instance to encode a key-sorted object as UTF-8 bytes, and to
 * read input where the parser and typed getters return null rather than throw when the input is
 * broken or of the wrong JSON type.
 */
package app.renlevo.android.model.json

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** JSON helpers. Parsing returns either a valid value or null. */
object JsonCodec {
    private val json = Json

    /**
     * Copying into a sorted map makes key order follow string order, so the same fields always
     * give the same bytes.
     */
    fun serialize(fields: Map<String, JsonElement>): ByteArray =
        json.encodeToString(JsonElement.serializer(), JsonObject(fields.toSortedMap())).toByteArray(Charsets.UTF_8)

    fun parseObject(data: ByteArray): JsonObject? = try {
        json.parseToJsonElement(String(data, Charsets.UTF_8)) as? JsonObject
    } catch (_: Throwable) {
        null
    }

    fun asString(v: JsonElement?): String? {
        val p = v as? JsonPrimitive ?: return null
        return if (p.isString) p.content else null
    }

    fun asLong(v: JsonElement?): Long? {
        val p = v as? JsonPrimitive ?: return null
        // Only unquoted numbers pass: "5" and null give null, and 1.5 or 1e3 fail toLongOrNull.
        if (p.isString || p is JsonNull) return null
        return p.content.toLongOrNull()
    }

    fun asBoolean(v: JsonElement?): Boolean? {
        val p = v as? JsonPrimitive ?: return null
        if (p.isString) return null
        return when (p.content) {
            "true" -> true
            "false" -> false
            else -> null
        }
    }

    fun decodeBase64(s: String): ByteArray? = try {
        Base64.getDecoder().decode(s)
    } catch (_: Throwable) {
        null
    }

    /** True if the string contains any Unicode control (Cc) or format (Cf) character, e.g. C1 0x80–0x9F or ZWSP U+200B. */
    fun containsControlCharacters(s: String): Boolean {
        var i = 0
        while (i < s.length) {
            // Stepping by charCount reads a surrogate pair, such as an emoji, as one code point
            // instead of two halves.
            val cp = Character.codePointAt(s, i)
            when (Character.getType(cp)) {
                Character.CONTROL.toInt(), Character.FORMAT.toInt() -> return true
                else -> i += Character.charCount(cp)
            }
        }
        return false
    }
}
