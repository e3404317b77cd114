package app.renlevo.desktop.tui

/** How often the terminal client redraws when no key arrives. */
object RedrawTiming {

    /**
     * Karaoke lyrics move word by word, so they redraw ten times a second; while a track plays
     * the clock and the progress bar move each second; otherwise a slow redraw picks up what
     * loads in the background.
     */
    fun frameDelayMillis(lyricsShowing: Boolean, playing: Boolean): Long = when {
        lyricsShowing && playing -> 100L
        playing -> 500L
        else -> 1000L
    }

    /**
     * Whether word-by-word lyrics are being sung on screen: the karaoke style applies, the lines
     * are there and timed, the track plays and a line has begun.
     */
    fun showsLyrics(karaoke: Boolean, hasLines: Boolean, synced: Boolean, playing: Boolean, lineIndex: Int): Boolean =
        karaoke && hasLines && synced && playing && lineIndex >= 0
}
