package app.renlevo.android.model

enum class SourcePreference {
    BEST_AVAILABLE,
    LASTFM_ONLY,
    LISTENBRAINZ,
    SERVER,

    ;

    companion object {
        /**
         * Parse a persisted raw string. The value "LASTFM" routes to
         * [BEST_AVAILABLE]; null / unknown values do too.
         */
        fun parse(raw: String?): SourcePreference {
            if (raw == null) {
                return BEST_AVAILABLE
            }
            // "LASTFM" is not an entry name (the entry is LASTFM_ONLY), so it is mapped here
            // explicitly.
            if (raw == "LASTFM") {
                return BEST_AVAILABLE
            }
            // Matching against entry names is case-sensitive.
            return entries.firstOrNull { it.name == raw } ?: BEST_AVAILABLE
        }
    }
}

/** The enrichment source the AutoMix menu picks, under the name its references use. */
typealias PreferredEnrichmentSource = SourcePreference
