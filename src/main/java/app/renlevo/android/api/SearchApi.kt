package app.renlevo.android.api

import app.renlevo.android.model.ArtistCatalogHelper
import app.renlevo.android.model.SearchResults

suspend fun searchArtistDetails(
    api: SubsonicApi,
    artistId: String,
    apiCredentialExtras: List<String>,
): ArtistAlbums {
    val loadedDetail = loadArtistWithAlbums(api, artistId, apiCredentialExtras)
    val artist = loadedDetail.first
    val restAlbums = loadedDetail.second

    // A blank name cannot be searched, so the fallback only runs when the artist has a name but no
    // albums were loaded.
    if (restAlbums.isNotEmpty() || artist.name.isBlank()) {
        return ArtistAlbums(artist, restAlbums)
    }

    // Fallback when no albums were returned: search by the artist's name and expand the
    // matching albums to complete track lists.
    val results = runCatching {
        api.search(artist.name, 0, 100, 200, musicFolderIds = apiCredentialExtras)
    }.getOrNull()
    // A failed search leaves results null, so the artist is returned with the empty album list and
    // no songs.
    val expanded = results?.let { filterSearchResults(api, it, excludeAlbumIds = emptySet()) }
    val searchTracks = expanded?.tracks.orEmpty()
    val searchFeaturingAlbums = expanded?.albums.orEmpty()
    val albums = ArtistCatalogHelper.filterArtistAlbums(searchFeaturingAlbums, searchTracks, artistId)
    return ArtistAlbums(
        artist = artist,
        albums = albums.ifEmpty { restAlbums },
        fallbackSongs = searchTracks,
        contributedSongs = ArtistCatalogHelper.sortedArtistTracks(searchTracks, artistId),
    )
}

/**
 * Expands the albums in [results] to their full track lists via getAlbum, handing
 * [excludeAlbumIds] to the catalog helper.
 */
suspend fun filterSearchResults(
    api: SubsonicApi,
    results: SearchResults,
    excludeAlbumIds: Set<String>,
): SearchResults {
    return ArtistCatalogHelper.expandSearchResults(results, excludeAlbumIds) { albumId ->
        api.getAlbumWithSongs(albumId).second
    }
}

/**
 * Searches the library for [query] and returns the tracks that belong to the artist [artistId],
 * checked against the artist's own albums.
 *
 * @param query search query; a blank query yields no tracks
 * @param artistId artist whose tracks are kept
 */
suspend fun searchTracks(
    api: SubsonicApi,
    artistId: String,
    query: String,
    apiCredentialExtras: List<String>,
): AppearsOnSongs {
    if (query.isBlank()) {
        return AppearsOnSongs(emptyList(), false)
    }
    // Unlike the album lookup below, a failing search is not caught and reaches the caller.
    val results = api.search(query.trim(), 0, 100, 200, musicFolderIds = apiCredentialExtras)
    // If the artist lookup fails, matching proceeds with no known album ids or albums.
    val artistAlbums = runCatching {
        api.getArtistWithAlbums(artistId, apiCredentialExtras).second
    }.getOrDefault(emptyList())
    val artistAlbumIds = artistAlbums.mapTo(hashSetOf()) { it.id }
    val expanded = filterSearchResults(api, results, artistAlbumIds)
    return AppearsOnSongs(
        ArtistCatalogHelper.findArtistTracks(artistId, expanded.tracks, artistAlbumIds, artistAlbums),
        ArtistCatalogHelper.isSearchExhausted(results.tracks.size),
    )
}
