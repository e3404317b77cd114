package app.renlevo.android.model

/**
 * Pure seed cascade for a track. Strongest signal first:
 *  1. similar-service lookups by artist and title (full, version-stripped, primary part);
 *  2. server-similar by track id, by artist id, then by one further credited artist;
 *  3. server top songs for the artist, random in the track's genre, random;
 *  4. downloaded last, when requested.
 * Seeds are added once each; an empty id never becomes a seed.
 */
object SeedBuilder {

  /**
   * Drops a bracketed group holding a whole version word: "Song (Radio Edit)" gives "Song".
   * "Remix" does not match, since \b needs a word start.
   */
  private val MIX_SUFFIX_PATTERN =
    Regex(
      """\s*[(\[][^)\]]*\b(mix|mixed|edit|remaster|remastered|mix\s+cut)\b[^)\]]*[)\]]""",
      RegexOption.IGNORE_CASE,
    )

  /**
   * Drops a trailing " - ..." part with a version word and no later dash: "Song - Live Edit" gives
   * "Song".
   */
  private val DASH_MIX_SUFFIX_PATTERN =
    Regex(
      """\s+-\s+[^-]*\b(mix|mixed|edit|remaster|remastered|mix\s+cut)\b[^-]*$""",
      RegexOption.IGNORE_CASE,
    )

  fun stripVersionSuffix(title: String): String {
    var stripped = title
    for (pattern in listOf(MIX_SUFFIX_PATTERN, DASH_MIX_SUFFIX_PATTERN)) {
      stripped = pattern.replace(stripped, "")
    }
    // Falls back to the input when stripping leaves nothing, so a non-empty title never comes back
    // empty.
    return stripped.trim().ifEmpty { title }
  }

  fun primaryPart(title: String): String {
    val base = stripVersionSuffix(title)
    // Example: "A / B (Radio Edit)" gives "A".
    return base.split(" / ").firstOrNull()?.trim().orEmpty().ifEmpty { base }
  }

  /** The artist name used as the service key for a track, or null. */
  fun trackKey(track: Track): String? = artistDisplay(track).takeIf { it.isNotEmpty() }

  fun artistDisplay(track: Track): String {
    val artist = track.artist ?: ""
    if (!artist.contains(";")) return artist
    // Example: "A; B;" gives "A • B", with empty pieces dropped.
    return artist.split(";").map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" \u2022 ")
  }

  /** True when the track has at most one credit and its service key equals its display artist. */
  private fun hasSingleCredit(track: Track): Boolean =
    track.credits.size <= 1 && trackKey(track) == artistDisplay(track)

  fun buildSeeds(
    track: Track,
    featured: Boolean,
    downloadOnly: Boolean,
  ): List<SeedSource> {
    val out = mutableListOf<SeedSource>()

    // 1) Similar-service lookups by artist and title variants. A single-credit track uses its
    //    display artist for the full-title lookup.
    val artist = trackKey(track)
    if (featured && artist != null) {
      val credit = if (hasSingleCredit(track)) artistDisplay(track) else artist
      if (track.title.isNotEmpty()) addDistinct(out, SeedSource.SimilarService(credit, track.title))
      val stripped = stripVersionSuffix(track.title)
      // When nothing is stripped and the credit equals the key, this equals the first seed and is
      // dropped.
      addDistinct(out, SeedSource.SimilarService(artist, stripped))
      addDistinct(out, SeedSource.SimilarService(artist, primaryPart(track.title)))
    }

    // 2) Server-similar by track id, then by the primary artist id.
    if (track.id.isNotEmpty()) addDistinct(out, SeedSource.ServerSimilar(track.id))
    track.artistId?.takeIf { it.isNotEmpty() }?.let { addDistinct(out, SeedSource.ServerSimilar(it)) }

    // 3) At most one credited-artist seed other than the primary artist.
    var credited = 0
    for (credit in track.credits) {
      val cid = credit.id?.takeIf { it.isNotEmpty() } ?: continue
      // credited rises even when addDistinct drops a duplicate, so only the first credit id
      // differing from artistId is tried.
      if (cid != track.artistId && credited < 1) {
        addDistinct(out, SeedSource.ServerSimilar(cid))
        credited++
      }
    }

    // 4) Cheap server signals: artist top songs, random-in-genre, random.
    if (artist != null) addDistinct(out, SeedSource.ServerTopSongs(artist))
    track.genre?.trim()?.takeIf { it.isNotEmpty() }?.let { addDistinct(out, SeedSource.RandomInGenre(it)) }
    // Random is always added, so the result is never empty.
    addDistinct(out, SeedSource.Random)

    // 5) Downloaded terminal.
    if (downloadOnly) addDistinct(out, SeedSource.Downloaded)
    return out
  }

  private fun addDistinct(list: MutableList<SeedSource>, seed: SeedSource) {
    if (!list.contains(seed)) list.add(seed)
  }
}
