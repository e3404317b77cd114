/*
 * Declares suspending catalog queries for album listings, per-album track ids and artist album
 * pages, each with a nullable result.
 */
package app.renlevo.android.model

/**
 * Abstract catalog API.
 */
interface CatalogApi {
    suspend fun getAlbums(
        sortBy: String,
        sortOrder: String,
        genre: String?,
        offset: Int,
        limit: Int,
    ): List<Album>?

    suspend fun getTrackIdsByAlbum(albumId: String): Map<String, List<String>>?
    suspend fun getArtistAlbums(
        artistId: String?,
        page: Int,
        limit: Int,
    ): NavidromeAlbumPage?
}
