package app.renlevo.android.model

import kotlinx.serialization.Serializable

/** What a search or a starred listing found: artists, albums and tracks. */
@Serializable
data class SearchResults(
    val artists: List<Artist> = emptyList(),
    val albums: List<Album> = emptyList(),
    val tracks: List<Track> = emptyList(),
)
