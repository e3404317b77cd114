package app.renlevo.android.api.enrich

/** A top recording row with its listen count. */
data class ListenBrainzTopRecording(
    val trackName: String,
    val artistName: String,
    val listenCount: Long,
)
