package app.renlevo.desktop

/** What the screen says of a song's row: whether it [isPlayable] now ([localScreenState]). */
interface PlaybackAvailability {
    fun isPlayable(trackId: String): Boolean
}
