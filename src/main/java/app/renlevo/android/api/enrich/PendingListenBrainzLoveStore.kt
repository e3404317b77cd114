/*
 * Persists pending ListenBrainz love entries as a JSON array through caller-supplied read and
 * write functions, decoding on every read.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class PendingListenBrainzLoveStore(
    private val readValue: () -> String?,
    private val writeValue: (String?) -> Unit,
) : PendingLoveStore {
    override var pendingLoves: List<PendingListenBrainzLove>
        get() {
            // A read that throws, a null value or undecodable JSON returns an empty list, so
            // unreadable stored entries are dropped silently.
            val raw = runCatching(readValue).getOrNull() ?: return emptyList()
            return runCatching { json.decodeFromString(listSerializer, raw) }
                .getOrDefault(emptyList())
        }
        set(value) {
            writeValue(
                if (value.isEmpty()) {
                    // An empty list writes null rather than an empty array, and a non-empty list
                    // keeps its given order.
                    null
                } else {
                    json.encodeToString(listSerializer, value)
                },
            )
        }

    companion object {
        private val json = Json {
            ignoreUnknownKeys = true
        }
        private val listSerializer = ListSerializer(PendingListenBrainzLove.serializer())
    }
}
