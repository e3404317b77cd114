package app.renlevo.desktop.data

/**
 * Snapshot of metadata presence ratios sampled from the server.
 * [isEmpty] is true when nothing was sampled.
 */
data class ServerHealthProbe(
    val artistImagePresence: Double,
    val lyricsPresence: Double,
    val albumCoverPresence: Double,
    val probedAtMs: Long,
    val sampleSize: Int,
) {
    /**
     * With zero samples, the 0.0 ratios mean nothing was measured.
     */
    val isEmpty: Boolean get() = sampleSize == 0

    companion object {
        /**
         * sampleSize 0 makes this instance report isEmpty.
         */
        val EMPTY = ServerHealthProbe(
            artistImagePresence = 0.0,
            lyricsPresence = 0.0,
            albumCoverPresence = 0.0,
            probedAtMs = 0L,
            sampleSize = 0,
        )
    }
}
