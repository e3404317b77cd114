package app.renlevo.android.model

/**
 * Named services, each with a full and a compact display label.
 */
enum class EnrichmentService {
    LASTFM,
    LISTENBRAINZ,
    SERVER,
    ;

    /** Full display label. */
    val label: String
        get() = when (this) {
            LASTFM -> "Last.fm"
            LISTENBRAINZ -> "ListenBrainz"
            SERVER -> "Your server"
        }

    /** Compact display label. */
    val shortLabel: String
        get() = when (this) {
            // Only Last.fm gets a shorter form. The other services use their full label in both
            // places.
            LASTFM -> "L.FM"
            LISTENBRAINZ -> "ListenBrainz"
            SERVER -> "Your server"
        }
}
