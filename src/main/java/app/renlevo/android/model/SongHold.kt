package app.renlevo.android.model

/** Whether a playlist holds a song, as far as its read tells ([PlaylistListUtils.findPosition]). */
sealed interface SongHold {
    data class Held(val place: PlaylistSongPlace) : SongHold
    data object NotHeld : SongHold
    data object Unknown : SongHold
}
