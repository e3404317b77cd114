package app.renlevo.desktop

/** What the screen says of a song's row: whether it [isPlayable] now ([localPlaybackAvailability]). */
interface PlaybackAvailability {
    fun isPlayable(trackId: String): Boolean
}
