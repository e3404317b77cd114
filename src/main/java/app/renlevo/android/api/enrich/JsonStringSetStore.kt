/*
 * Persists a set of strings as a JSON array through caller-supplied read and write functions,
 * decoding on every read and writing null for an empty set.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class JsonStringSetStore(
    private val readValue: () -> String?,
    private val writeValue: (String?) -> Unit,
) : PendingKeyStore {
    override var pendingKeys: Set<String>
        get() {
            // A read that throws, a null value or malformed JSON yields an empty set instead of an
            // error, and duplicate array entries collapse.
            val raw = runCatching(readValue).getOrNull() ?: return emptySet()
            return runCatching { json.decodeFromString(setSerializer, raw).toSet() }
                .getOrDefault(emptySet())
        }
        set(value) {
            writeValue(
                if (value.isEmpty()) {
                    null
                } else {
                    // Sorting keeps the output stable, so {"b","a"} is stored as ["a","b"].
                    json.encodeToString(setSerializer, value.sorted())
                },
            )
        }

    companion object {
        private val json = Json {
            ignoreUnknownKeys = true
        }
        private val setSerializer = ListSerializer(String.serializer())
    }
}
