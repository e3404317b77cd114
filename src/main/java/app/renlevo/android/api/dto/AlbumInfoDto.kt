/*
 * Holds an album's notes, MusicBrainz id, Last.fm link and three image sizes, each optional and
 * null by default.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class AlbumInfoDto(
    val notes: String? = null,
    val musicBrainzId: String? = null,
    val lastFmUrl: String? = null,
    val smallImageUrl: String? = null,
    val mediumImageUrl: String? = null,
    val largeImageUrl: String? = null,
)
