package app.renlevo.android.api

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Persists the playlist reconcile queue as a single JSON string. The raw storage
 * is injected: [reader] and [writer] take the JSON as a String.
 *
 * An empty queue is handed to [writer] as null. A failed read or an unparsable
 * value loads as an empty queue.
 */
class JsonPendingPlaylistAddStore(
    private val reader: () -> String?,
    private val writer: (String?) -> Unit,
) : PendingPlaylistAddStore {

    private val json = Json {
        // Unknown fields are skipped instead of failing the whole read.
        ignoreUnknownKeys = true
    }

    override var pendingAdds: List<PendingPlaylistAdd>
        get() = load()
        set(value) = save(value)

    override fun load(): List<PendingPlaylistAdd> {
        // A throwing reader and a missing value both load as an empty queue.
        val raw = runCatching { reader() }.getOrNull() ?: return emptyList()
        // Malformed JSON or an entry that cannot be decoded drops the whole stored queue, not just
        // the bad entry.
        return runCatching { json.decodeFromString(serializer, raw) }
            .getOrDefault(emptyList())
    }

    override fun save(list: List<PendingPlaylistAdd>) {
        // Writer failures are not caught and reach the caller.
        writer(if (list.isEmpty()) null else json.encodeToString(serializer, list))
    }

    private val serializer = ListSerializer(PendingPlaylistAdd.serializer())
}
