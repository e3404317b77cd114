package app.renlevo.android.api.sync

import app.renlevo.android.model.Track

/**
 * One parsed artist index; ignoredArticles may be null.
 */
data class ArtistIndexAnswer(
val ignoredArticles: String?,
val letters: List<ArtistIndexLetter>,
/** The library's songs, where the whole index is asked for (`SubsonicApi.fetchArtistIndex()`). */
val tracks: List<Track> = emptyList(),
)
