/*
 * Keeps the saved queues in a StateFlow that is loaded once from the store at construction. Every
 * change goes through persist, which sorts the list, publishes it and then writes it back as JSON.
 * The methods that change the list are synchronized. findById reads the current flow value without
 * locking.
 */
package app.renlevo.android.model

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray

/**
 * Single source of truth for saved queues. Persists the whole set as one JSON blob in [source].
 * Mutations apply to the current list, write back, and re-emit so observers stay live.
 */
class SavedPlayQueueRepository(
    private val source: QueueIdStore,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // The store is read only here, so later writes to it from outside this instance are not picked
    // up.
    private val _queues = MutableStateFlow(parseQueues(source.queueId))
    val queues: StateFlow<List<SavedPlayQueue>> = _queues.asStateFlow()

    fun findById(id: String): SavedPlayQueue? = _queues.value.firstOrNull { it.id == id }

    /**
     * Saves [queue] (upsert by id), newest first.
     */
    @Synchronized
    fun save(queue: SavedPlayQueue) {
        // Any existing entry with the same id is replaced. Its place in the list comes from
        // persist's sort, so it lands first only if its updatedAtMs is the largest.
        persist(_queues.value.filter { it.id != queue.id } + queue)
    }

    @Synchronized
    fun rename(id: String, newTitle: String, newUpdatedAt: Long = now()) {
        val trimmed = newTitle.trim()
        // A blank title or an unknown id leaves both the list and the store untouched.
        if (trimmed.isEmpty() || _queues.value.none { it.id == id }) return
        persist(_queues.value.map { if (it.id == id) it.copy(name = trimmed, updatedAtMs = newUpdatedAt) else it })
    }

    @Synchronized
    fun remove(id: String) {
        val next = _queues.value.filterNot { it.id == id }
        // The list is written only when an entry was actually removed, so removing an unknown id
        // never rewrites the store.
        if (next.size != _queues.value.size) persist(next)
    }

    /**
     * Updates [id]'s playback snapshot from the live player. No-op for unknown ids.
     */
    @Synchronized
    fun updatePlayback(
        id: String,
        index: Int,
        trackId: String,
        title: String?,
        artist: String?,
        coverArtId: String?,
        elapsedSeconds: Double,
        updatedAt: Long,
    ) {
        if (_queues.value.none { it.id == id }) return
        persist(
            _queues.value.map {
                // A null coverArtId keeps the stored one, but a null title or artist overwrites
                // the stored value. Negative positions are clamped to zero.
                if (it.id != id) it else it.copy(
                    index = index,
                    lastTrackId = trackId,
                    lastTrackTitle = title,
                    lastTrackArtist = artist,
                    coverArtId = coverArtId ?: it.coverArtId,
                    positionSeconds = elapsedSeconds.coerceAtLeast(0.0),
                    updatedAtMs = updatedAt,
                )
            },
        )
    }

    private fun persist(next: List<SavedPlayQueue>) {
        // Both the flow and the stored JSON stay ordered by updatedAtMs, newest first; for
        // example, times 5, 9, 7 become 9, 7, 5.
        val sorted = next.sortedByDescending { it.updatedAtMs }
        _queues.value = sorted
        // The flow is updated before the store is written, so observers see the change first.
        source.queueId = json.encodeToString(savedSerializer, sorted)
    }

    companion object {
        /**
         * ignoreUnknownKeys lets stored JSON that has extra fields still decode.
         */
        val json: Json = Json { ignoreUnknownKeys = true }
        private val savedSerializer: KSerializer<List<SavedPlayQueue>> = ListSerializer(SavedPlayQueue.serializer())

        fun parseQueues(raw: String?): List<SavedPlayQueue> {
            if (raw.isNullOrBlank()) return emptyList()
            // Malformed JSON, or a root that is not an array, gives an empty list instead of
            // throwing.
            val elements = runCatching { json.parseToJsonElement(raw) as? JsonArray }
                .getOrNull() ?: return emptyList()
            return elements.mapNotNull {
                // Each element is decoded on its own, so one bad entry is dropped without losing
                // the rest.
                runCatching { json.decodeFromJsonElement(SavedPlayQueue.serializer(), it) }.getOrNull()
            }.sortedByDescending { it.updatedAtMs }
        }
    }
}
