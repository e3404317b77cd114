/*
 * Enumerates the dashboard's fixed Quick Play modes, each pairing a display title and subtitle
 * with a glyph name that only the enum itself can read.
 */
package app.renlevo.android.model

/**
 * The dashboard's Quick Play mode.
 */
enum class QuickPlayMode(val title: String, val subtitle: String, private val glyph: String) {
    SHUFFLE_MIX("Shuffle Mix", "100 random songs", "shuffle"),
    RANDOM_ALBUM("Random Album", "One album, start to finish", "square.stack.3d.up"),
    FAVORITES("Favorites", "Your favorites, shuffled", "heart.fill"),
    RANDOM_ARTIST("Random Artist", "One artist, their songs", "music.mic"),
}
