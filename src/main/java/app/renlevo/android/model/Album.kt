package app.renlevo.android.model

import kotlinx.serialization.Serializable

@Serializable
data class Album(
    val id: String,
    val name: String,
    val artist: String? = null,
    val artistId: String? = null,
    val coverArtId: String? = null,
    val year: Int? = null,
    val sortableDate: Int? = null,
    val version: String? = null,
    val genre: String? = null,
    val songCount: Int? = null,
    val duration: Int? = null,
    val playCount: Int? = null,
    val created: String? = null,
    val starredAt: String? = null,
    val userRating: Int? = null,
    val sortName: String? = null,

    val credits: List<ArtistCredit> = emptyList(),
    val recordLabels: List<String> = emptyList(),
    val releaseTypes: List<String> = emptyList(),
    val moods: List<String> = emptyList(),
    val genres: List<String> = emptyList(),
    val explicitStatus: ContentRating = ContentRating.UNKNOWN,
    val isCompilation: Boolean = false,
    val musicBrainzId: String? = null,

    val releaseKey: String? = null,

    val originalReleaseDate: ReleaseDate? = null,
    val releaseDate: ReleaseDate? = null
) {
    val isStarred: Boolean get() = starredAt != null

    /** Primary release type: first recognized type, in its original spelling when present. */
    val primaryReleaseType: String?
        get() {
            // Uses the same trim and lowercase as the lookup below, so the chosen slug can be
            // matched back to its raw entry.
            val slugs = releaseTypes
                .asSequence()
                .map { it.trim().lowercase() }
                .filter { it.isNotEmpty() }
                .toList()
            val mapped = ReleaseTypes.filterTypes(slugs)
            val primarySlug = mapped.firstOrNull() ?: return null
            // Returns the raw entry as written, untrimmed, so " EP " stays " EP ". If no raw entry
            // normalizes to the chosen slug, the slug itself is returned.
            return releaseTypes.firstOrNull { it.trim().lowercase() == primarySlug } ?: primarySlug
        }

    /** Non-blank [genres] when present, else legacy [genre]. */
    val genresList: List<String>
        get() {
            val filtered = genres.filter { it.isNotBlank() }
            return filtered.ifEmpty {
                listOfNotNull(genre?.takeIf { it.isNotBlank() })
            }
        }

    /** [credits] when present, else synthesized from scalar [artist] + [artistId]. */
    val creditLine: List<ArtistCredit>
        get() = if (credits.isNotEmpty()) {
            credits
        } else {
            artist?.let { listOf(ArtistCredit(it, artistId)) } ?: emptyList()
        }

    /**
     * Artist credits for album browse rows.
     *
     * Unless all album artists are shown, a multi-artist credit line is reduced to the credit
     * matching the primary [artist] field, if one matches.
     */
    fun creditLine(showingAllAlbumArtists: Boolean): List<ArtistCredit> {
        val credits = creditLine
        // Empty or single-entry credit lines have nothing to reduce.
        if (showingAllAlbumArtists || credits.size <= 1) return credits
        val primary = artist?.trim().orEmpty()
        // A blank primary artist matches nothing, so the full credit line is kept.
        if (primary.isEmpty()) return credits
        // Both sides are normalized, and only the first matching credit is kept.
        val matchingPrimary = credits.firstOrNull { AlbumSearch.normalizeText(it.name) == AlbumSearch.normalizeText(primary) }
        return if (matchingPrimary != null) listOf(matchingPrimary) else credits
    }

    /**
     * A blank sortName counts as missing and falls back to name.
     */
    val sortKey: String get() = sortName?.takeIf { it.isNotBlank() } ?: name
}
