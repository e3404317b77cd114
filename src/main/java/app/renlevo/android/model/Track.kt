/*
 * Holds one track's metadata, with nullable scalar fields and lists that default to empty, plus
 * computed properties that derive display values from overlapping fields. Those getters pick a
 * list field first and fall back to a single-value field when the list gives nothing.
 */
package app.renlevo.android.model

import kotlinx.serialization.Serializable

/**
 * With kotlinx serialization, any property with a default may be absent from the input and then
 * takes that default.
 */
@Serializable
data class Track(
    val id: String,
    val title: String,
    val album: String? = null,
    val artist: String? = null,
    val albumId: String? = null,
    val artistId: String? = null,
    val coverArtId: String? = null,
    val trackNumber: Int? = null,
    val discNumber: Int? = null,
    val year: Int? = null,
    val genre: String? = null,
    val genres: List<String> = emptyList(),
    val albumArtist: String? = null,
    val albumArtistId: String? = null,
    val albumArtists: List<ArtistCredit> = emptyList(),
    val duration: Int? = null,
    val bitRate: Int? = null,
    val contentType: String? = null,
    val suffix: String? = null,
    val size: Long? = null,
    val playCount: Int? = null,
    val playedAt: String? = null,
    val starredAt: String? = null,
    val userRating: Int? = null,
    val created: String? = null,
    val workName: String? = null,
    val movementNumber: Int? = null,
    val movementNames: List<String> = emptyList(),
    val groupings: List<String> = emptyList(),
    val replayGainTrackDb: Float? = null,
    val replayGainAlbumDb: Float? = null,
    val replayGainTrackPeak: Float? = null,
    val bpm: Int? = null,
    val samplingRate: Int? = null,
    val bitDepth: Int? = null,
    val channelCount: Int? = null,
    val isrc: List<String> = emptyList(),
    val originalReleaseYear: Int? = null,
    val credits: List<ArtistCredit> = emptyList(),
    val contributors: List<RoleCredit> = emptyList(),
    val displayComposer: String? = null,
    val comment: String? = null,
    val moods: List<String> = emptyList(),
    val musicBrainzId: String? = null,
    val path: String? = null,
    val explicitStatus: ExplicitStatus = ExplicitStatus.UNKNOWN,
    val missingOnServerSince: Long? = null,
) {
    // Starred status comes only from whether a starredAt value is present.
    val isStarred: Boolean get() = starredAt != null

    // The role match ignores case, so "Composer" and "COMPOSER" both count; each match keeps its
    // name and id and drops the role.
    val composers: List<ArtistCredit>
        get() = contributors
            .filter { it.role.equals("composer", ignoreCase = true) }
            .map { ArtistCredit(name = it.name, id = it.id) }

    val genresList: List<String>
        get() {
            // Blank entries are removed first, so a genres list of only blank strings falls back
            // to the single genre field.
            val multi = genres.filter { it.isNotBlank() }
            // For example, empty genres with genre "Jazz" gives ["Jazz"]; a null or blank genre
            // gives an empty list.
            return if (multi.isNotEmpty()) multi else listOfNotNull(genre?.takeIf { it.isNotBlank() })
        }

    val creditLine: List<ArtistCredit>
        get() = when {
            // A non-empty credits list wins even when artist is also set.
            credits.isNotEmpty() -> credits
            // The fallback credit carries artistId, which may itself be null.
            artist != null -> listOf(ArtistCredit(name = artist, id = artistId))
            else -> emptyList()
        }
}
