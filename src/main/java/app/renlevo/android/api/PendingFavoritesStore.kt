package app.renlevo.android.api

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * JSON-backed [PendingFavoriteStore] that reads and writes through the given callbacks.
 * Unreadable or corrupt data yields an empty list; saving an empty list writes null.
 */
class PendingFavoritesStore(
    private val readSource: () -> String?,
    private val writeSink: (String?) -> Unit,
) : PendingFavoriteStore {
    /**
     * Both a throwing reader and undecodable JSON give an empty list, as does a null source.
     */
    override var favorites: List<PendingFavorite>
        get() = load()
        set(value) = save(value)

    override fun load(): List<PendingFavorite> = runCatching {
        val source = readSource() ?: return emptyList()
        json.decodeFromString(listSerializer, source)
    }.getOrDefault(emptyList())

    /**
     * Writing null for an empty list keeps load on its null path.
     */
    override fun save(entries: List<PendingFavorite>) = writeSink(
        if (entries.isEmpty()) null else json.encodeToString(listSerializer, entries),
    )

    private companion object {
        // Stored entries with extra fields still decode.
        val json = Json { ignoreUnknownKeys = true }
        val listSerializer = ListSerializer(PendingFavorite.serializer())
    }
}
