/*
 * Memoizes for up to ten minutes the album-id set fetched for a name and a collection, paging
 * through the caller's fetch function and deduplicating with BatchPager. One map is shared by all
 * callers and locked around each read and write; the fetch itself runs outside the lock.
 */
package app.renlevo.android.api

import app.renlevo.android.model.Album
import app.renlevo.android.model.BatchPager
import java.util.concurrent.CancellationException

object AlbumCache
{
	private class CacheEntry(
		val ids: Set<String>,
		val timestampMillis: Long
	)

	private const val CACHE_TTL_MS = 600_000L

	private val cache = HashMap<String, CacheEntry>()

	suspend fun loadAlbumIds (
		cacheName: String,
		collection: Collection<String>,
		pageSize: Int = 500,
		currentTime: () -> Long = System::currentTimeMillis,
		forceRefresh: Boolean = false,
		fetchPage: suspend (Int, Int, List<String>) -> List<Album>
	): Set<String>?
	{
		if (collection.isEmpty()) return null
		// Sorting makes the key independent of input order: collections [b, a] and [a, b] both
		// give the key name|a,b.
		val list = collection.sorted()
		val cacheKey = "$cacheName|${list.joinToString(",")}"
		if (!forceRefresh) synchronized(cache)
		{
			val e = cache[cacheKey]
			// Entries 600,000 ms or older are skipped here but stay in the map.
			if (e != null && currentTime() - e.timestampMillis < CACHE_TTL_MS) return e.ids
		}
		val ids = HashSet<String>()
		var offset = 0
		val pager = BatchPager(pageSize)
		try
		{
			// Page through the albums until the pager reports the end; any failure discards the result
			while (true)
			{
				val page = fetchPage(offset, pageSize, list)
				for (album in pager.dedupeBy(page, ::idOf)) ids.add(album.id)
				if (pager.isReachedEnd) break
				offset += page.size
			}
		}
		catch (e: CancellationException) { throw e }
		catch (_: Exception) { return null }
		synchronized(cache) { cache[cacheKey] = CacheEntry(ids, currentTime()) }
		return ids
	}

	private fun idOf(album: Album): String
	{
		return album.id
	}
}
