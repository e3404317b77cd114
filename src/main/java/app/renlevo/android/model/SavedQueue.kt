package app.renlevo.android.model

/**
 * The play queue saved on the server (getPlayQueue): its songs, the current one and where in it
 * playback stood, and who changed it and when.
 */
data class SavedQueue(
    val entryIds: List<String> = emptyList(),
    val entries: List<Track> = emptyList(),
    val currentId: String? = null,
    val positionMs: Long = 0L,
    val changedAtMs: Long? = null,
    val changedBy: String? = null,
)
