/*
 * Builds composer text for a track, either from a composer string or from credits whose role is
 * composer. It then drops names that repeat the artist or other credited names.
 * formatTrackComposers runs composerLine into withoutArtists, then into dedupeComposers. Names are
 * compared through ArtistNames.normalize.
 */
package app.renlevo.android.model

object ComposerFormatter {
    private val artistSeparators =
        listOf(" \u2022 ", " \u00B7 ", "; ", ";", ", ")
    /**
     * Used to split the artist text; unlike artistSeparators it also cuts on featuring markers.
     */
    private val roleSeparators = listOf(";", " \u2022 ", " \u00B7 ", " feat. ", " feat ", " ft. ", " featuring ", ", ")

    data class RowCredit(
        val composer: String?,
        val showsArtist: Boolean,
    )

    fun formatComposers(
        composer: String?,
        credits: List<RoleCredit>,
    ): String? {
        // A non-blank composer string wins outright and is returned trimmed; credits are read only
        // when it is null or blank.
        composer?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        val seen = HashSet<String>()
        val names = mutableListOf<String>()
        credits.forEach { credit ->
            if (!credit.role.equals("composer", ignoreCase = true)) return@forEach
            val name = credit.name.trim()
            if (name.isEmpty()) return@forEach
            // Duplicates are found case-insensitively, so only the first spelling seen is kept.
            if (!seen.add(name.lowercase())) return@forEach
            names.add(name)
        }
        return names.takeIf { it.isNotEmpty() }?.joinToString(", ")
    }

    fun buildRowCredit(
        composer: String?,
        artist: String,
        artistVisible: Boolean,
        fallbackCredits: List<String>,
    ): RowCredit {
        // With no composer, artist visibility passes through unchanged; otherwise the artist must
        // also be non-blank to show.
        val value = composer?.trim()?.takeIf { it.isNotEmpty() } ?: return RowCredit(null, artistVisible)
        val trimmedArtist = artist.trim()
        return RowCredit(
            composer = dedupeComposers(value, trimmedArtist, fallbackCredits),
            showsArtist = artistVisible && trimmedArtist.isNotEmpty(),
        )
    }

    fun withoutArtists(
        composer: String?,
        metadataArtist: String,
        fallbackCredits: List<String>,
    ): String? =
        composer?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { dedupeComposers(it, metadataArtist.trim(), fallbackCredits) }

    fun formatTrackComposers(track: Track): String? =
        withoutArtists(
            composer = composerLine(track),
            metadataArtist = SeedBuilder.artistDisplay(track),
            fallbackCredits = track.credits.map { it.name },
        )

    /** Removes composer names that repeat the artist or one of the credited names; null when nothing is left. */
    fun dedupeComposers(
        composer: String,
        metadataArtist: String,
        fallbackCredits: List<String>,
    ): String? {
        if (metadataArtist.isEmpty()) return composer
        val known = mutableListOf<String>()
        splitByAll(metadataArtist, roleSeparators).forEach { known.add(it) }
        known.add(metadataArtist)
        fallbackCredits.mapNotNull { it.trim().takeIf(String::isNotEmpty) }.forEach { known.add(it) }
        // If the whole composer string matches a known name, nothing is left to show.
        if (containsName(known, composer)) return null
        val parts = splitByAll(composer, artistSeparators)
        val filtered = parts.filter { !containsName(known, it) }
        // Example: composer "A, B" with artist "B" splits to [A, B] and filters to [A], giving
        // "A"; if nothing was removed, the text is kept as written.
        if (filtered.size == parts.size) return composer
        if (filtered.isEmpty()) return null
        return filtered.joinToString(separatorFor(composer))
    }

    fun splitByAll(
        value: String,
        separators: List<String>,
    ): List<String> {
        // Each separator is applied in list order to every piece so far; blank pieces are dropped
        // at the end.
        var parts = listOf(value)
        separators.forEach { separator ->
            parts = parts.flatMap { part -> part.split(separator) }
        }
        return parts.mapNotNull { part -> part.trim().takeIf(String::isNotEmpty) }
    }

    /**
     * Picks the first artistSeparators entry found in the text, so "A;B" rejoins with "; "; the
     * default is ", ".
     */
    fun separatorFor(value: String): String =
        artistSeparators.firstOrNull { value.contains(it) }?.let { if (it == ";") "; " else it } ?: ", "

    fun sameName(a: String, b: String): Boolean =
        ArtistNames.normalize(a) == ArtistNames.normalize(b)

    private fun containsName(values: List<String>, candidate: String): Boolean =
        values.any { sameName(candidate, it) }
}
