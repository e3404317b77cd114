package app.renlevo.android.model

/** Where a song stands in a playlist: its 1-based [position] among [trackCount] tracks. */
data class PlaylistSongPlace(
    val playlistId: String,
    val playlistName: String,
    val trackCount: Int,
    val position: Int,
) {
    val name: String get() = playlistName
    val zeroBasedIndex: Int get() = position - 1

    /** "Track 2 of 5". */
    fun describeTracks(): String = "Track $position of $trackCount"

    /** The row as read aloud: "Road Trip, track 2 of 5". */
    fun describe(): String = "$playlistName, track $position of $trackCount"
}
