package app.renlevo.android.model

/**
 * Scrobble backend together with its raw string value.
 */
enum class ScrobbleBackend(val rawValue: String) {
    SERVER("server"),
    LAST_FM("lastFM"),
    LISTEN_BRAINZ("listenBrainz"),
    OFF("off")
    ;
    companion object {
        val default: ScrobbleBackend = SERVER
        /**
         * Matching is exact and case-sensitive; null or unrecognized values fall back to SERVER.
         */
        fun fromRawValue(rawValue: String?): ScrobbleBackend =
            entries.firstOrNull { it.rawValue == rawValue } ?: default
    }
}

/** Where the album page's popular songs come from (Settings' popular-songs source): a scrobble backend. */
typealias PopularTrackSource = ScrobbleBackend
