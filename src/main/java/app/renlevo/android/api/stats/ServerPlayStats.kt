package app.renlevo.android.api.stats

import app.renlevo.android.api.librarydoctor.NavidromePlayCountRow
import app.renlevo.android.model.Album
import app.renlevo.android.model.LyricsTitleFormatter

/** Top entries per category by server play count, at most 10 each. */
data class ServerPlayStats(
  val topAlbums: List<ServerPlayStatsEntry>,
  val topSongs: List<ServerPlayStatsEntry>,
  val topArtists: List<ServerPlayStatsEntry>,
) {
  companion object {
    /**
     * Builds the Server Stats data from loaded albums, songs and artists, or null
     * when nothing has playCount > 0. Each list is capped at 10.
     */
    fun create(
      albums: List<Album>,
      songs: List<NavidromePlayCountRow>?,
      artists: List<NavidromePlayCountRow>?,
    ): ServerPlayStats? {
      // Albums are not sorted here. The first 10 with a positive count are kept in input order,
      // unlike songs and artists.
      val topAlbums =
        albums
          .mapNotNull { album ->
            val count = album.playCount ?: 0
            // A missing playCount counts as 0 and drops the album.
            if (count <= 0) return@mapNotNull null
            ServerPlayStatsEntry(
              id = album.id,
              name = LyricsTitleFormatter.removeParenthesizedSuffix(album.name, album.version),
              subtitle = album.artist?.takeIf { it.isNotBlank() },
              plays = count,
              albumId = album.id,
              coverArtId = album.coverArtId,
            )
          }
          .take(10)

      val stats =
        ServerPlayStats(
          topAlbums = topAlbums,
          topSongs = topRanked(songs),
          topArtists = topRanked(artists),
        )
      // Null only when all three lists are empty. One non-empty category is enough to return
      // stats.
      return stats.takeIf {
        it.topAlbums.isNotEmpty() || it.topSongs.isNotEmpty() || it.topArtists.isNotEmpty()
      }
    }

    /** The positive-playCount entries of [items], ranked by count, capped at 10. */
    private fun topRanked(items: List<NavidromePlayCountRow>?): List<ServerPlayStatsEntry> =
      (items ?: emptyList())
        .filter { it.playCount > 0 }
        // Count desc, then name asc as tiebreak.
        .sortedWith(compareByDescending<NavidromePlayCountRow> { it.playCount }.thenBy { it.name })
        .take(10)
        .map {
          ServerPlayStatsEntry(
            id = it.id,
            name = it.name,
            subtitle = it.artist,
            plays = it.playCount,
            albumId = it.albumId,
            coverArtId = null, // NavidromePlayCountRow carries no cover art.
          )
        }
  }
}
