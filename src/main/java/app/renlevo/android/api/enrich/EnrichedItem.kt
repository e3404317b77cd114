package app.renlevo.android.api.enrich

/** A recording the user loves on ListenBrainz: its MBID when known, its title and artist. */
data class EnrichedItem(
    val recordingMbid: String?,
    val title: String?,
    val artist: String?,
)
