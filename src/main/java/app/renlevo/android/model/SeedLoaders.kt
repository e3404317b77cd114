package app.renlevo.android.model

/**
 * Loaders for each seed source; each returns the tracks for its source.
 */
class SeedLoaders(
  val similarService: (suspend (String, String) -> List<Track>)?,
  val serverSimilar: (suspend (String) -> List<Track>)?,
  val serverTopSongs: (suspend (String) -> List<Track>)?,
  val random: (suspend (String) -> List<Track>)?,
  val downloaded: (suspend () -> List<Track>)?,
)
