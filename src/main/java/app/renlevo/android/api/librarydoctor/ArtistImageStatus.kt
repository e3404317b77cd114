package app.renlevo.android.api.librarydoctor

import app.renlevo.android.model.librarydoctor.PlaceholderType

/**
 * What an artist folder already holds, as far as placeholders are concerned.
 */
sealed class ArtistImageStatus {
    /** The artist has no image. */
    data object Missing : ArtistImageStatus()

    /** A placeholder image of [kind] at [relativePath]. */
    data class Placeholder(
        val kind: PlaceholderType,
        val relativePath: String,
        val inArtistFolder: Boolean,
    ) : ArtistImageStatus()
}
