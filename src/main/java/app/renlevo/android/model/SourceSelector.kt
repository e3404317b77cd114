/*
 * Chooses which enrichment services to query, in priority order, from the source preference and
 * which external services are enabled. The server is never filtered out by those flags, but
 * automix drops it whenever an external service is left.
 */
package app.renlevo.android.model

object SourceSelector {
    fun selectSources(
        recommendationMode: RecommendationMode,
        sourcePreference: SimilarSourceMode,
        lastfmEnabled: Boolean,
        listenBrainzEnabled: Boolean,
    ): List<EnrichmentService> {
        val preferred = when (sourcePreference) {
            SimilarSourceMode.BEST_AVAILABLE -> listOf(EnrichmentService.LASTFM, EnrichmentService.LISTENBRAINZ, EnrichmentService.SERVER)
            SimilarSourceMode.LISTENBRAINZ -> listOf(EnrichmentService.LISTENBRAINZ)
            SimilarSourceMode.LASTFM_ONLY -> listOf(EnrichmentService.LASTFM)
            SimilarSourceMode.SERVER -> listOf(EnrichmentService.SERVER)
        }.filter {
            when (it) {
                EnrichmentService.LASTFM -> lastfmEnabled
                EnrichmentService.LISTENBRAINZ -> listenBrainzEnabled
                EnrichmentService.SERVER -> true
            }
        }

        // Other modes may return the server alone.
        if (recommendationMode != RecommendationMode.AUTOMIX) return preferred

        val externalOnly = preferred.filter { it != EnrichmentService.SERVER }
        if (externalOnly.isNotEmpty()) return externalOnly

        // This is reached only when the preference left no external service. It can return an
        // empty list; for example, a SERVER preference with only Last.fm enabled gives [LASTFM].
        return listOf(EnrichmentService.LASTFM, EnrichmentService.LISTENBRAINZ)
            .filter { if (it == EnrichmentService.LASTFM) lastfmEnabled else listenBrainzEnabled }
    }
}
