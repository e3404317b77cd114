package app.renlevo.android.api.enrich

/** What track.getInfo tells about one track. */
data class TrackEnrichment(
    val listeners: Long?,
    val playCount: Long?,
    val userLoved: Boolean,
    val toptags: List<String>,
    val albumArtUrl: String?,
)
