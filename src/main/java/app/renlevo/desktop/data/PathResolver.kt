package app.renlevo.desktop.data

import app.renlevo.android.model.KeyedCache
import java.nio.file.Path

/**
 * Resolves an id to a local [Path] through [probe], caching results keyed on the identity of
 * the current inventory and on the equality of the current folder and server values.
 */
class PathResolver(
    private val inventory: () -> Any?,
    private val folder: () -> Any?,
    private val server: () -> Any?,
    private val probe: (String) -> Path?,
) {
    /** Compares the inventory by identity and the folder and server values by equality. */
    private class CacheKey(val inventory: Any?, val folder: Any?, val server: Any?) {
        /**
         * A new inventory object misses the cache even when its contents are equal.
         */
        override fun equals(other: Any?): Boolean =
            other is CacheKey && other.inventory === inventory && other.folder == folder && other.server == server

        override fun hashCode(): Int {
            // The identity hash pairs with the === check in equals and stays stable if the
            // inventory's contents change.
            var result = System.identityHashCode(inventory)
            result = result * 31 + (folder?.hashCode() ?: 0)
            result = result * 31 + (server?.hashCode() ?: 0)
            return result
        }
    }

    private val cache = KeyedCache<Path?>()

    /**
     * Resolve an id to a path, reusing a cached result while the inventory, folder and server
     * inputs are unchanged.
     */
    fun resolve(id: String): Path? {
        // Each input is read once per call, so the key reflects one consistent view.
        val snapshot = inventory.invoke()
        val folderValue = folder.invoke()
        val serverValue = server.invoke()
        val key = CacheKey(snapshot, folderValue, serverValue)
        return cache.getOrCompute(names = listOf(id), newKey = key) {
            probe(id)
        }
    }

    /**
     * Drop every cached entry.
     */
    fun clear() = cache.clear()
}
