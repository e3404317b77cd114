package app.renlevo.android.api

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Persists the scrobble queue as a single JSON string. The raw storage is
 * injected: [reader] and [writer] take the JSON as a String.
 *
 * An empty queue is handed to [writer] as null. A failed read or an unparsable
 * value loads as an empty queue.
 */
class JsonPendingScrobbleStore(
    private val reader: () -> String?,
    private val writer: (String?) -> Unit,
) : PendingScrobbleStore {

    private val json = Json {
        // Unknown fields are skipped instead of failing the whole read.
        ignoreUnknownKeys = true
    }

    /**
     * reader and writer are plain functions, so they run on the calling coroutine's thread.
     */
    override suspend fun loadPendingScrobbles(): List<PendingScrobble> {
        // A throwing reader and a missing value both load as an empty queue.
        val raw = runCatching { reader() }.getOrNull() ?: return emptyList()
        // Malformed JSON or an undecodable entry drops the whole stored queue.
        return runCatching { json.decodeFromString(serializer, raw) }
            .getOrDefault(emptyList())
    }

    override suspend fun savePendingScrobbles(list: List<PendingScrobble>) {
        writer(if (list.isEmpty()) null else json.encodeToString(serializer, list))
    }

    private val serializer = ListSerializer(PendingScrobble.serializer())
}
