package app.renlevo.android.model

/**
 * The signals a seed can come from; [key] names the kind of source.
 */
sealed interface SeedSource {
  /**
   * Names the kind only: every ServerSimilar seed shares one key, so seeds are told apart by
   * equality, not key.
   */
  fun key(): String

  /** Similar-tracks lookup by artist and title. */
  data class SimilarService(val artist: String, val title: String) : SeedSource {
    override fun key() = "service"
  }

  /** Server similar songs for a track or artist id. */
  data class ServerSimilar(val seedId: String) : SeedSource {
    override fun key() = "server-similar"
  }

  /** Server top songs for an artist. */
  data class ServerTopSongs(val artist: String) : SeedSource {
    override fun key() = "server-top"
  }

  /** Random tracks in a genre. */
  data class RandomInGenre(val genre: String) : SeedSource {
    override fun key() = "random-genre"
  }

  /** Random tracks. */
  data object Random : SeedSource {
    override fun key() = "random"
  }

  /** Downloaded tracks. */
  data object Downloaded : SeedSource {
    override fun key() = "downloaded"
  }
}
