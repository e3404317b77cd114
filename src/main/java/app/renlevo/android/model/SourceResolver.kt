package app.renlevo.android.model

/**
 * Pure source-order resolver. Keeps only the configured sources and always
 * appends SERVER.
 */
object SourceResolver {
  fun resolveSources(
    mode: SimilarSourceMode,
    lastFmConfigured: Boolean,
    listenBrainzConfigured: Boolean,
  ): List<AlbumDetails2> {
    val ordered: List<AlbumDetails2> = when (mode) {
      // SERVER mode yields just [SERVER].
      SimilarSourceMode.SERVER -> listOf()
      SimilarSourceMode.LASTFM_ONLY -> listOf(AlbumDetails2.LASTFM)
      SimilarSourceMode.LISTENBRAINZ -> listOf(AlbumDetails2.LISTENBRAINZ)
      SimilarSourceMode.BEST_AVAILABLE -> listOf(AlbumDetails2.LASTFM, AlbumDetails2.LISTENBRAINZ)
    }
    // Unconfigured sources drop out in order: BEST_AVAILABLE with only ListenBrainz gives
    // [LISTENBRAINZ, SERVER].
    val configured = ordered.filter {
      when (it) {
        AlbumDetails2.LASTFM -> lastFmConfigured
        AlbumDetails2.LISTENBRAINZ -> listenBrainzConfigured
        // Never reached from ordered; needed for an exhaustive when.
        AlbumDetails2.SERVER -> true
      }
    }
    // ordered never holds SERVER, so it appears once, last.
    return configured + AlbumDetails2.SERVER
  }
}
