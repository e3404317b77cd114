package app.renlevo.android.model

/**
 * AUTOMIX never gets SERVER here. If no external source is enabled, the result can be empty.
 */
object SourceSelector {
    fun selectSources(
        recommendationMode: RecommendationMode,
        sourcePreference: SimilarSourceMode,
        lastfmEnabled: Boolean,
        listenBrainzEnabled: Boolean,
    ): List<AlbumDetails> {
        val preferred = when (sourcePreference) {
            SimilarSourceMode.BEST_AVAILABLE -> listOf(AlbumDetails.LASTFM, AlbumDetails.LISTENBRAINZ, AlbumDetails.SERVER)
            SimilarSourceMode.LISTENBRAINZ -> listOf(AlbumDetails.LISTENBRAINZ)
            SimilarSourceMode.LASTFM_ONLY -> listOf(AlbumDetails.LASTFM)
            SimilarSourceMode.SERVER -> listOf(AlbumDetails.SERVER)
        }.filter {
            when (it) {
                AlbumDetails.LASTFM -> lastfmEnabled
                AlbumDetails.LISTENBRAINZ -> listenBrainzEnabled
                AlbumDetails.SERVER -> true
            }
        }

        // Modes other than AUTOMIX keep the preference order. The list is empty when the only
        // preferred source is disabled.
        if (recommendationMode != RecommendationMode.AUTOMIX) return preferred

        val externalOnly = preferred.filter { it != AlbumDetails.SERVER }
        if (externalOnly.isNotEmpty()) return externalOnly

        // The fallback ignores the preference. With SERVER preferred and Last.fm enabled, AUTOMIX
        // still gets LASTFM.
        return listOf(AlbumDetails.LASTFM, AlbumDetails.LISTENBRAINZ)
            .filter { if (it == AlbumDetails.LASTFM) lastfmEnabled else listenBrainzEnabled }
    }
}
