package app.renlevo.android.model

import kotlinx.serialization.Serializable

/**
 * Only id and name are required when decoding; every other missing field takes its default of null
 * or an empty list.
 */
@Serializable
data class Artist(
    val id: String,
    val name: String,
    val albumCount: Int? = null,
    val songCount: Int? = null,
    val coverArtId: String? = null,
    // Timestamp string, or null when not starred. Null-ness is the
    // source of truth for starred state — see [isStarred].
    val starredAt: String? = null,
    // MusicBrainz ID, or null when the artist has none.
    val musicBrainzId: String? = null,
    // Sort name as sent by the server. Null or blank when absent; [sortKey]
    // falls back to [name] in that case.
    val sortName: String? = null,
    // User's rating for this artist, or null if unrated.
    val userRating: Int? = null,
    // Roles this artist is credited under (e.g. "composer").
    // Empty when none are sent.
    val roles: List<String> = emptyList(),
) {
    // Key used for ordering: [sortName] when it is not blank, else [name].
    val sortKey: String get() = sortName?.takeIf { it.isNotBlank() } ?: name
    val isStarred: Boolean get() = starredAt != null
    /**
     * Matching ignores case, so a role sent as "Composer" or "COMPOSER" also counts, and one such
     * entry anywhere in the list is enough.
     */
    val isComposer: Boolean get() = roles.any { it.equals("composer", ignoreCase = true) }
}
