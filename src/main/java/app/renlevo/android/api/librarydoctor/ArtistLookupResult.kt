package app.renlevo.android.api.librarydoctor

import app.renlevo.android.model.librarydoctor.DeezerArtist

/**
 * What the artist-image lookup concluded about one artist. An artist the
 * lookup does not know ([NotFound]) is not the same as a lookup that
 * failed ([LookupFailed]).
 */
sealed class ArtistLookupResult {
    /** The lookup found the artist. */
    data class Found(val artist: DeezerArtist) : ArtistLookupResult()

    /** Not asked for. */
    data object NotAsked : ArtistLookupResult()

    /**
     * The lookup answered, but it does not know the artist.
     */
    data object NotFound : ArtistLookupResult()

    /**
     * The lookup itself failed, so nothing is known about the artist.
     */
    data object LookupFailed : ArtistLookupResult()
}
