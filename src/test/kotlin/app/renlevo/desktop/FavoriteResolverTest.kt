/*
 * Checks how FavoriteResolver merges the server's favorites with stars still being sent.
 * applyFavorites builds the shown track and album lists from the server's answer, the pending
 * stars and the loaded library. resolveFavoriteState answers, id by id, whether each one counts as
 * a favorite. The fixtures are three tracks and two albums.
 */
package app.renlevo.desktop

import app.renlevo.android.api.FavoriteKind
import app.renlevo.android.api.PendingFavorite
import app.renlevo.android.model.Album
import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.Track
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The Favorites lists as the view model merges them with the stars still being sent. */
class FavoriteResolverTest {
    private val a = Track("a", "A")
    private val b = Track("b", "B")
    private val c = Track("c", "C")
    private val x = Album("x", "X")
    private val y = Album("y", "Y")

    @Test
    fun starsBeingSentShowAheadAndUnstarsBeingSentAreLeftOut() {
        val server = SearchResults(albums = listOf(y), tracks = listOf(b, c))
        val loaded = SearchResults(albums = listOf(x, y), tracks = listOf(a, b, c))
        val pending = listOf(
            PendingFavorite(FavoriteKind.SONG, "a", true, 1),
            PendingFavorite(FavoriteKind.SONG, "c", false, 2),
            PendingFavorite(FavoriteKind.ALBUM, "x", true, 3),
        )
        // The song pending list stars a, so a joins ahead of b, and unstars c, so c drops. The
        // full pending list stars x, so x shows ahead of y.
        val merged = FavoriteResolver.applyFavorites(server, pending.filter { it.kind == FavoriteKind.SONG }, pending, loaded)
        assertEquals(listOf("a", "b"), merged.tracks.map { it.id })
        assertEquals(listOf("x", "y"), merged.albums.map { it.id })

        // A star sent since the server answered counts as it was sent.
        val sent = FavoriteResolver.applyFavorites(server, emptyList(), emptyList(), loaded) { if (it == FavoriteKind.SONG) mapOf("b" to false) else emptyMap() }
        assertEquals(listOf("c"), sent.tracks.map { it.id })

        // a and c follow their pending stars whatever is passed to isFavorite. b follows the
        // server's answer, so it counts even when false is passed.
        val ids = FavoriteResolver.resolveFavoriteState(FavoriteKind.SONG, server, pending, emptyMap())
        assertTrue(ids.isFavorite("a", false))
        assertFalse(ids.isFavorite("c", true))
        assertTrue(ids.isFavorite("b", false))
    }
}
