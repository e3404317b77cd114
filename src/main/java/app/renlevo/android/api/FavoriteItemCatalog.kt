package app.renlevo.android.api

import app.renlevo.android.model.Album
import app.renlevo.android.model.Artist
import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.Track

/**
 * Remembered album, artist and song metadata keyed by item id, so previously seen favorites stay renderable and
 * tappable. Entries already held take precedence over newly merged ones.
 */
data class FavoriteItemCatalog(
    val albums: Map<String, Album> = emptyMap(),
    val artists: Map<String, Artist> = emptyMap(),
    val songs: Map<String, Track> = emptyMap(),
) {
    /**
     * With Map plus, the right operand wins on duplicate keys. Held entries sit on the right, so
     * search results only fill ids not yet known.
     */
    fun withSearchResults(results: SearchResults): FavoriteItemCatalog = FavoriteItemCatalog(
        albums = results.albums.associateBy { it.id } + albums,
        artists = results.artists.associateBy { it.id } + artists,
        songs = results.tracks.associateBy { it.id } + songs,
    )

    /**
     * Same precedence: entries from other are used only for ids this catalog does not already
     * hold.
     */
    fun mergedWith(other: FavoriteItemCatalog): FavoriteItemCatalog = FavoriteItemCatalog(
        albums = other.albums + albums,
        artists = other.artists + artists,
        songs = other.songs + songs,
    )

    /**
     * The when is used as an expression, so each kind needs its own branch for this to compile.
     */
    fun containsItem(key: FavoriteKey): Boolean = when (key.kind) {
        FavoriteKind.ALBUM -> albums.containsKey(key.itemId)
        FavoriteKind.ARTIST -> artists.containsKey(key.itemId)
        FavoriteKind.SONG -> songs.containsKey(key.itemId)
    }
}
