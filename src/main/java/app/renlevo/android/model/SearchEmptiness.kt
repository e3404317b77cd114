/*
 * Null results, or results with no artists, albums or tracks, count as empty.
 */
package app.renlevo.android.model

object SearchEmptiness {
    fun isEmptyResult(results: SearchResults?): Boolean =
        results == null || results.artists.isEmpty() && results.albums.isEmpty() && results.tracks.isEmpty()
}
