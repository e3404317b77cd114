package app.renlevo.android.api.sync

/**
 * One parsed artist index; ignoredArticles may be null.
 */
data class ArtistIndexAnswer(
val ignoredArticles: String?,
val letters: List<ArtistIndexLetter>,
)
