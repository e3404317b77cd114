package app.renlevo.desktop.tui

// Optional info items, each with a short label and a description.
enum class InfoField(val label: String, val detail: String) {
    /**
     * Declaration order sets each ordinal, so reordering entries changes the ordinals.
     */
    TRACK_POSITION("Show track position", "Track 3 of 11 under the album on Now Playing"),
    QUALITY_BADGE("Quality badge", "MP3 · 96 kbps beside the album line"),
    LISTENER_COUNTS("Listener counts", "How many are playing this on Last.fm"),
}
