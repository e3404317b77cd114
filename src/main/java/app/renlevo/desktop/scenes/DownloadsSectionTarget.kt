package app.renlevo.desktop.scenes

/** Album, artist or playlist that a downloads section opens. */
data class DownloadsSectionTarget(
    val kind: Kind,
    val id: String,
) {
    /**
     * Tells which kind of entity id names, so the section opens the right target.
     */
    enum class Kind { ALBUM, ARTIST, PLAYLIST }
}
