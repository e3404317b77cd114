/*
 * Keeps one wishlist per host and account in a StateFlow, newest first. The list is read once from
 * the key-value store during construction. After every change that alters it, the whole list is
 * written back. Changes replace the list value instead of editing it, so collectors see each new
 * list.
 */
package app.renlevo.android.model

import java.net.URI
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Host:account-scoped wishlist. Loads items from [store] at construction,
 * persists every mutation, exposes a StateFlow of items newest-first.
 */
class WishlistStore(
    serverUrl: String,
    accountId: String,
    private val store: WishlistKeyValueStore,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    val key: String = buildKey(serverUrl, accountId)

    // loadItems runs during construction and reads key and store, so key must be declared above
    // this line.
    private val _items = MutableStateFlow<List<WishlistItem>>(loadItems())
    val items: StateFlow<List<WishlistItem>> = _items.asStateFlow()

    fun containsId(id: String): Boolean = _items.value.any { it.id == id }

    fun addAlbum(item: FreshFind) {
        // A null or empty album adds nothing; otherwise the entry is stored as an ALBUM titled
        // with the album name.
        val albumName = item.album.orEmpty()
        if (albumName.isEmpty()) return
        val normalized = FreshFind(
            kind = FreshFindKind.ALBUM,
            title = albumName,
            album = albumName,
            artist = item.artist,
            origin = item.origin,
        )
        addItem(normalized)
    }

    fun addItem(item: FreshFind) {
        // Duplicates are detected by comparing the item's label with stored ids; toggle uses the
        // same comparison.
        if (containsId(item.label)) return   // dedup by label
        _items.value = listOf(WishlistItem.create(item, clock())) + _items.value
        save()
    }

    fun removeById(id: String) {
        val current = _items.value
        val next = current.filter { it.id != id }
        // An unchanged size means no id matched, so nothing is emitted or saved.
        if (next.size == current.size) return
        _items.value = next
        save()
    }

    fun toggle(item: FreshFind) {
        if (containsId(item.label)) removeById(item.label) else addItem(item)
    }

    /** Removes all wishlist items matching any id in [ids]. */
    fun removeIds(ids: Set<String>) {
        if (ids.isEmpty()) return
        val current = _items.value
        val next = current.filter { it.id !in ids }
        if (next.size == current.size) return
        _items.value = next
        save()
    }

    private fun loadItems(): List<WishlistItem> {
        // Missing or undecodable data gives an empty list; the stored value stays until the next
        // save overwrites it.
        val raw = store.get(key) ?: return emptyList()
        return try {
            json.decodeFromString(listSerializer, raw)
        } catch (_: Throwable) {
            emptyList()
        }
    }

    private fun save() {
        store.put(key, json.encodeToString(listSerializer, _items.value))
    }

    companion object {
        private val json = Json {
            ignoreUnknownKeys = true
        }
        private val listSerializer = ListSerializer(WishlistItem.serializer())

        /** Builds the canonical storage key from a server URL + account id. */
        fun buildKey(serverUrl: String, accountId: String): String {
            val host = runCatching { URI(serverUrl).host }.getOrNull()
            return "renlevo.wishlist.${host ?: serverUrl}.$accountId"
        }
    }
}
