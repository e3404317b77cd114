/*
 * Turns a similar-source mode into an ordered service list, dropping external services whose
 * configured flag is false.
 */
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
  ): List<EnrichmentService> {
    val ordered: List<EnrichmentService> = when (mode) {
      // SERVER mode starts empty, so the result is just [SERVER].
      SimilarSourceMode.SERVER -> listOf()
      SimilarSourceMode.LASTFM_ONLY -> listOf(EnrichmentService.LASTFM)
      SimilarSourceMode.LISTENBRAINZ -> listOf(EnrichmentService.LISTENBRAINZ)
      SimilarSourceMode.BEST_AVAILABLE -> listOf(EnrichmentService.LASTFM, EnrichmentService.LISTENBRAINZ)
    }
    val configured = ordered.filter {
      when (it) {
        EnrichmentService.LASTFM -> lastFmConfigured
        EnrichmentService.LISTENBRAINZ -> listenBrainzConfigured
        // No mode lists SERVER in ordered; this branch only keeps the when exhaustive.
        EnrichmentService.SERVER -> true
      }
    }
    // For example, BEST_AVAILABLE with only ListenBrainz configured gives [LISTENBRAINZ, SERVER].
    return configured + EnrichmentService.SERVER
  }
}
