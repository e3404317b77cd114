/*
 * Loads an artist's albums and keeps only those that AlbumFilter passes, checking them against
 * album ids that AlbumCache gathers page by page from the server's alphabetical album list for the
 * given ids. trackLoader builds a random-song loader over the same kind of id set.
 */
package app.renlevo.android.api

import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumFilter
import app.renlevo.android.model.AlbumSortType
import app.renlevo.android.model.Artist
import app.renlevo.android.model.Track

suspend fun fetchAlbumIds (
	api: SubsonicApi,
	ids: Collection<String>,
	forceRefresh: Boolean = false
): Set<String>?
{
	// The cache name is the api object's identity hash, so each SubsonicApi instance gets its own
	// cache name.
	return AlbumCache.loadAlbumIds (
		cacheName = System.identityHashCode(api).toString(),
		collection = ids,
		forceRefresh = forceRefresh
	) { offset, pageSize, folderIds ->
		api.getAlbumList(AlbumSortType.ALPHABETICAL_BY_NAME, pageSize, offset, folderIds = folderIds)
	}
}

/**
 * The filter's callback passes its Boolean on as forceRefresh.
 */
suspend fun filterAlbums (api: SubsonicApi, list: List<Album>, artistIds: Collection<String>): List<Album> =
	AlbumFilter.filterUnmatched(list, artistIds) { fetchAlbumIds(api, artistIds, it) }

suspend fun loadArtistWithAlbums (
	api: SubsonicApi,
	artistId: String,
	ids: List<String>
): Pair<Artist, List<Album>>
{
	val result = api.getArtistWithAlbums(artistId, ids)
	return result.first to filterAlbums(api, result.second, ids)
}

fun trackLoader (
	api: SubsonicApi,
	ids: Collection<String>
): (suspend (String?, Int) -> List<Track>)?
{
	// With no ids there is no loader, so callers get null.
	if (ids.isEmpty()) return null
	// Sorting once here gives every call the same folder order.
	val list = ids.sorted()
	return { genre, size ->
		api.getRandomSongs(size = size, genre = genre, folderIds = list)
	}
}
