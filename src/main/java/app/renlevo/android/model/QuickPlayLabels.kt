package app.renlevo.android.model

/**
 * User-facing words for Quick Play extras.
 */
object QuickPlayLabels {
    /** The row subtitle next to the extra's name. */
    fun describe(kind: QuickPlayExtra.Kind): String = when (kind) {
        // A when expression with no else, so adding a Kind fails to compile until both label maps
        // cover it.
        QuickPlayExtra.Kind.GENRE -> "Genre, shuffled"
        QuickPlayExtra.Kind.RADIO_STATION -> "Radio station"
        QuickPlayExtra.Kind.PLAYLIST -> "Playlist, from the top"
        QuickPlayExtra.Kind.ARTIST -> "Artist, shuffled"
    }

    /** The bare kind name. */
    fun shortName(kind: QuickPlayExtra.Kind): String = when (kind) {
        QuickPlayExtra.Kind.GENRE -> "Genre"
        QuickPlayExtra.Kind.RADIO_STATION -> "Radio Station"
        QuickPlayExtra.Kind.PLAYLIST -> "Playlist"
        QuickPlayExtra.Kind.ARTIST -> "Artist"
    }

    /** Case-insensitive name filter; a blank query passes EVERY row. */
    fun filterByName(catalog: List<QuickPlayExtra>, query: String): List<QuickPlayExtra> {
        val needle = query.trim() // whitespace-only is the same as empty
        // Example: " rock " trims to "rock" and matches "Classic Rock".
        return if (needle.isEmpty()) catalog else catalog.filter { it.name.contains(needle, ignoreCase = true) }
    }
}
