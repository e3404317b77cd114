package app.renlevo.android.model

/** Loads every album that a query pages through. */
object AlbumRepository {
    /** One page of albums, [size] long at most, from [offset]. */
    interface AlbumQuery {
        suspend fun fetchAlbums(size: Int, offset: Int): List<Album>
    }

    private const val PAGE_SIZE = 500

    /** Pages through [query] until a page comes back short. */
    suspend fun loadAlbums(query: AlbumQuery): List<Album> {
        val all = ArrayList<Album>()
        while (true) {
            val page = query.fetchAlbums(PAGE_SIZE, all.size)
            all += page
            if (page.size < PAGE_SIZE) return all
        }
    }
}
