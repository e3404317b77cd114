package app.renlevo.android.api.sync

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Shared, lenient JSON config plus canonical encoding for the sync stores.
 *
 * Canonical form (object keys sorted, defaults elided, no whitespace) gives a
 * stable string for change detection. Decoding ignores unknown keys and
 * returns null instead of throwing when the text can't be decoded.
 */
object SyncJson {
    private val json = Json {
        // Defaults are left out, so adding a field with a default keeps old values' canonical text
        // unchanged.
        encodeDefaults = false
        ignoreUnknownKeys = true
    }

    /**
     * Sorting keys makes equal values give equal text whatever the key order, e.g. {"b":1,"a":2}
     * becomes {"a":2,"b":1}.
     */
    fun <T> encode(serializer: KSerializer<T>, value: T): String =
        sortKeys(json.encodeToJsonElement(serializer, value)).toString()

    /**
     * Malformed text or a shape mismatch gives null, never an exception.
     */
    fun <T> decode(serializer: KSerializer<T>, text: String): T? =
        runCatching { json.decodeFromString(serializer, text) }.getOrNull()

    /**
     * Plain String order on keys; values play no part.
     */
    private class KeyComparator : Comparator<Map.Entry<String, JsonElement>> {
        override fun compare(a: Map.Entry<String, JsonElement>, b: Map.Entry<String, JsonElement>): Int =
            compareValues(a.key, b.key)
    }

    /** Return [element] with all object keys recursively sorted. */
    private fun sortKeys(element: JsonElement): JsonElement = when (element) {
        is JsonObject -> JsonObject(
            element.entries
                .sortedWith(KeyComparator())
                .associate { it.key to sortKeys(it.value) },
        )
        is JsonArray -> JsonArray(element.map(::sortKeys))
        else -> element
    }
}
