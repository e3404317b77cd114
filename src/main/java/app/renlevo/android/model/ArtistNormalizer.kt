/*
 * Picks the artist name to show for a track and splits raw artist strings, cutting off
 * featured-artist and list parts at a fixed set of separators, matched without regard to case.
 */
package app.renlevo.android.model

object ArtistNormalizer {
    fun displayArtist(track: Track): String? {
        val firstCredit = track.credits.firstOrNull()?.name?.trim()
        if (!firstCredit.isNullOrEmpty()) {
            return firstCredit
        }
        return stripFeatures(track.artist)
    }

    fun stripFeatures(raw: String?): String? {
        var s = raw ?: ""

        for (separator in featureSeparators) {
            // Each separator cuts at its first match in the string already cut by earlier
            // separators, so "A feat. B; C" becomes "A feat. B" and then "A".
            val range = s.indexOf(separator, ignoreCase = true)
            if (range >= 0) {
                s = s.substring(0, range)
            }
        }

        val trimmed = s.trim()
        return if (trimmed.isEmpty()) null else trimmed
    }

    fun splitArtists(s: String?): List<String> {
        val trimmed = s?.trim() ?: ""
        if (trimmed.isEmpty()) {
            return emptyList()
        }

        val primary = stripFeatures(trimmed)
        // A single entry means stripping changed nothing or left nothing; otherwise both the full
        // string and its stripped primary are returned.
        return if (primary == null || primary == trimmed) {
            listOf(trimmed)
        } else {
            listOf(trimmed, primary)
        }
    }

    private val featureSeparators = listOf(
        ";",
        " • ",
        " · ",
        " feat. ",
        " feat ",
        " ft. ",
        " featuring ",
    )
}
