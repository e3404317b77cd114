package app.renlevo.android.model

/**
 * Matches a spoken "play my X playlist" request against the actual playlist titles.
 * A single match, or a single best match, is returned as [MatchResult.One]; several
 * equally good matches come back as [MatchResult.Tie] so the caller can let the
 * user choose.
 */
object PlaylistMatcher {

  sealed interface MatchResult {
    /** Nothing matched. */
    data object None : MatchResult

    /** Exactly one playlist matched. */
    data class One(val index: Int) : MatchResult

    /** Several playlists matched equally well. */
    data class Tie(val indices: List<Int>, val exact: Boolean) : MatchResult
  }

  // Filler words; a request made only of these matches nothing.
  private val STOP_WORDS = setOf(
    "the", "a", "an", "my", "playlist", "playlists", "songs", "song", "music",
    "mix", "list", "of", "to", "and"
  )

  /**
   * Lowercases and splits on runs of anything but letters and digits, so "Rock & Roll!" gives
   * [rock, roll]. Empty pieces from a leading separator are dropped.
   */
  fun tokenize(s: String): List<String> =
    s.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

  fun match(spoken: String, playlistTitles: List<String>): MatchResult {
    val clean = QueryNormalizer.stripPlayPrefix(spoken.trim()).ifBlank { spoken.trim() }
    val tokens = tokenize(clean)
    if (tokens.isEmpty() || playlistTitles.isEmpty()) return MatchResult.None

    // Exact (case-insensitive) title match wins outright; duplicates are a tie.
    val exact = playlistTitles.indices.filter {
      // Comparing against both the raw and the stripped request lets a playlist titled "Play
      // Something" still match exactly.
      playlistTitles[it].trim().lowercase() == spoken.trim().lowercase() ||
        playlistTitles[it].trim().lowercase() == clean.lowercase()
    }
    if (exact.size == 1) return MatchResult.One(exact.single())
    if (exact.size > 1) return MatchResult.Tie(exact, exact = true)

    // Word-boundary AND: keep titles that contain every non-filler token of the request as a
    // whole word. Among the hits, prefer the tightest title (fewest extra tokens
    // beyond the request).
    val core = tokens.filter { it !in STOP_WORDS }
    if (core.isEmpty()) return MatchResult.None
    val tokenSet = core.toSet()

    val scored = playlistTitles.mapIndexedNotNull { i, title ->
      val titleTokens = tokenize(title).toSet()
      // Every non-filler request token must be a whole title token, so "rock" never
      // hits "Rocky".
      if (core.all { it in titleTokens }) {
        // Score is the number of extra distinct title tokens and is never negative: "chill vibes"
        // scores 0 on "Chill Vibes" and 1 on "Chill Vibes Summer".
        i to (titleTokens.size - tokenSet.size)
      } else null
    }
    if (scored.isEmpty()) return MatchResult.None

    val bestScore = scored.minOf { it.second }
    val best = scored.filter { it.second == bestScore }.map { it.first }

    return if (best.size == 1) MatchResult.One(best[0]) else MatchResult.Tie(best, exact = false)
  }
}
