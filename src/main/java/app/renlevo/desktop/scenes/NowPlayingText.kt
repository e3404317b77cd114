package app.renlevo.desktop.scenes

/** The radio lines of the now-playing bar (CoverImageLoader.5), written from their calls. */
object NowPlayingText {
    /** The song the station plays, or "Live broadcast" while it names none (as the terminal client and the tray word it). */
    fun titleOf(songTitle: String?): String = songTitle?.takeIf { it.isNotBlank() } ?: "Live broadcast"

    /** The song's artist and the station's name, those there are, joined as the bar's artist · album line joins. */
    fun subtitleOf(songArtist: String?, stationName: String?): String =
        listOfNotNull(songArtist?.takeIf { it.isNotBlank() }, stationName?.takeIf { it.isNotBlank() }).joinToString(" · ")
}
