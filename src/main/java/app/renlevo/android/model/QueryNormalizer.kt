package app.renlevo.android.model

/**
 * Turns a raw spoken query into a small set of candidate search strings, from most
 * to least specific: the verbatim query, the query without a leading play-verb, and
 * the name following a "<music-word> from/by/of" fragment.
 */
object QueryNormalizer {

  /** Generic music words that may precede "from/by/of <name>". */
  private val MUSIC_WORDS = setOf(
    "music", "song", "songs", "track", "tracks", "tune", "tunes", "album", "albums", "anything", "something", "some music", "some songs", "a song", "any music",
  )

  /**
   * These are added to the play prefixes, so "shuffle X" is stripped to "X" just like "play X".
   */
  private val SHUFFLE_WORDS = listOf(
    "shuffle", "mische", "mixe", "mélange", "melange", "mescola",
    "przetasuj", "mezcla", "embaralha", "embaralhe", "перемешай",
    "перемішай", "promešaj", "promesaj", "izmešaj", "izmesaj",
    "промешај", "измешај", "随机播放", "隨機播放"
  )

  /** Leading-verb phrases to strip. Tried longest first, so "play me some" wins over "play". */
  private val PLAY_PREFIXES = listOf(
    "play some", "play me some", "play me", "play",
    "put on some", "put on", "listen to", "start playing", "start",
    "fai partire", "metti su", "riproduci", "ascolta", "suona", "metti", "avvia",
    "odtwórz", "odtworz", "włącz", "wlacz", "zagraj", "puść", "pusc",
  ) + SHUFFLE_WORDS

  private val SOURCE_WORDS = listOf("from", "by", "of")

  /**
   * Ordered, de-duplicated candidates. The first is always the verbatim query, so an
   * exact match is never lost to an over-eager strip.
   */
  fun variants(spoken: String): List<String> {
    val full = spoken.trim()
    // A blank query yields no candidates at all.
    if (full.isEmpty()) return emptyList()

    val candidates = mutableListOf(full)
    val stripped = stripPlayPrefix(full)
    // When nothing was stripped this equals full, and distinct() below drops the repeat.
    if (stripped.isNotEmpty()) candidates.add(stripped)

    // With or without the leading verb, a "<music-word> from/by/of <name>" shape
    // ("some music by queen") still carries the real query.
    for (base in listOf(full, stripped)) {
      val afterSource = stripSourcePrefix(base)
      if (afterSource.isNotEmpty()) candidates.add(afterSource)
    }

    // distinct() keeps first occurrences, so the verbatim query always stays first.
    return candidates.distinct()
  }

  /** Removes one leading play-verb, if it is followed by more text; otherwise returns the trimmed text. */
  fun stripPlayPrefix(text: String): String {
    val trimmed = text.trim()
    val lower = trimmed.lowercase()
    for (prefix in PLAY_PREFIXES.sortedByDescending { it.length }) {
      // "Play Headlong" -> search "Headlong". But a bare "play" alone is not a query,
      // so require something after the verb.
      if (lower.startsWith("$prefix ")) {
        // The rest is cut from the original-case text rather than the lowercased copy, so "Play
        // Headlong" yields "Headlong".
        return trimmed.substring(prefix.length + 1).trim()
      }
    }
    return trimmed
  }

  /**
   * Strips a leading "music by", "some songs from", ... fragment and keeps the name
   * that follows. Returns "" if the text has no such fragment.
   */
  fun stripSourcePrefix(text: String): String {
    val trimmed = text
      .trim()
      .lowercase()
    for (keyword in MUSIC_WORDS.sortedByDescending { it.length }) {
      for (connector in SOURCE_WORDS) {
        // The spaces around the connector require whole words, so "songs by" never matches the
        // "song" keyword.
        val prefix = "$keyword $connector "
        if (trimmed.startsWith(prefix)) {
          // The offset comes from the lowercased copy, but the name keeps its original case:
          // "Music by Queen" gives "Queen".
          return text.trim()
            .substring(prefix.length)
            .trim()
        }
      }
    }
    // An empty result means there was no fragment, and variants() skips it.
    return ""
  }
}
