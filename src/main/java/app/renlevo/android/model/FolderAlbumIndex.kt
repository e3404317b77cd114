package app.renlevo.android.model

import java.util.concurrent.CancellationException

/** Library-folder scoping for album-collection helpers: a key matches when it is one of the given folder keys. */
object FolderAlbumIndex {
    /**
     * An empty key set disables scoping, and items with a null or empty key always pass.
     */
    fun isAllowed(key: String?, keys: Set<String>): Boolean =
        keys.isEmpty() || key.isNullOrEmpty() || key in keys

    fun <T> filterByKey(items: List<T>, keys: Set<String>, key: (T) -> String?): List<T> =
        if (keys.isEmpty()) items else items.filter { isAllowed(key(it), keys) }

    /**
     * Null unless exactly one folder key is given.
     */
    fun singleKey(keys: Set<String>): String? = keys.singleOrNull()

    /** True when the library has more than one music folder. */
    fun hasMultipleFolders(folders: List<MusicFolder>?): Boolean = (folders?.size ?: 0) > 1

    /**
     * Maps each album id to the id of the first folder that lists it, paging through every folder
     * until its [BatchPager] reports the end. Repeated albums are dropped by the pager. Returns null
     * when any fetch fails; cancellation is rethrown.
     */
    suspend fun mapAlbumsToFolders(
        folders: List<MusicFolder>,
        pageSize: Int = 500,
        fetchPage: suspend (folderId: String, offset: Int, count: Int) -> List<Album>,
    ): Map<String, String>? =
        try {
            val albumFolders = HashMap<String, String>()
            for (folder in folders) {
                val pager = BatchPager(pageSize)
                var offset = 0
                while (true) {
                    val records = fetchPage(folder.id, offset, pageSize)
                    // putIfAbsent keeps the first folder listing an album, so folder order decides
                    // where shared albums land.
                    pager.dedupeBy(records) { it.id }.forEach { albumFolders.putIfAbsent(it.id, folder.id) }
                    if (pager.isReachedEnd) break
                    // Advances by the records actually returned, so a short page continues from
                    // where it ended.
                    offset += records.size
                }
            }
            albumFolders
        } catch (cancel: CancellationException) {
            // Rethrown so that coroutine cancellation is not reported as a failed fetch.
            throw cancel
        } catch (e: Throwable) {
            // Any failure discards the partial map, even for folders already paged.
            null
        }
}
