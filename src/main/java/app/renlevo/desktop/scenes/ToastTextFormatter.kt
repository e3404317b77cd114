package app.renlevo.desktop.scenes

/** Toast copy for queue and playlist actions.
 *
 *  Song counts go through the default-locale `%,d` format. Plurals stay
 *  manual ("1 song" vs "47 songs"). */
object ToastTextFormatter {
    fun formatAddedMessage(count: Int, mode: QueueMode): String {
        val s = songCount(count)
        return when (mode) {
            QueueMode.QUEUE -> "Added $s to queue"
            QueueMode.PLAY_NEXT -> "$s will play next"
            QueueMode.PLAYLIST -> "Added $s to playlist"
        }
    }

    fun formatPlaylistMessage(count: Int, playlists: Int): String {
        val s = songCount(count)
        return "Added $s to $playlists playlists"
    }

    /**
     * Only exactly 1 is singular. Others group by default locale, e.g. 0 gives "0 songs" and 1234
     * gives "1,234 songs" in US English.
     */
    private fun songCount(count: Int): String =
        if (count == 1) "1 song" else "%,d songs".format(count)
}
