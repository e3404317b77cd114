package app.renlevo.desktop.data

/** One track row in the batch progress list. */
data class BatchTrack(
    val id: String,
    val title: String,
    val state: TrackState,
) { enum class TrackState { WAITING, DOWNLOADING, DONE, FAILED } }
