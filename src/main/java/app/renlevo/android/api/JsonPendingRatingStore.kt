package app.renlevo.android.api

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Persists the rating reconcile queue as a single JSON string. The raw storage
 * is injected: [reader] and [writer] take the JSON as a String.
 *
 * An empty queue is handed to [writer] as null. A failed read or an unparsable
 * value loads as an empty queue.
 */
class JsonPendingRatingStore(
    private val reader: () -> String?,
    private val writer: (String?) -> Unit,
) : PendingRatingStore {

    private val json = Json {
        // Unknown fields are skipped instead of failing the whole read.
        ignoreUnknownKeys = true
    }

    override var ratings: List<PendingRating>
        get() = load()
        set(value) = save(value)

    override fun load(): List<PendingRating> {
        val raw = runCatching { reader() }.getOrNull() ?: return emptyList()
        return runCatching { json.decodeFromString(serializer, raw) }
            .getOrDefault(emptyList())
    }

    override fun save(list: List<PendingRating>) {
        // Writer failures are not caught and reach the caller.
        writer(if (list.isEmpty()) null else json.encodeToString(serializer, list))
    }

    private val serializer = ListSerializer(PendingRating.serializer())
}
