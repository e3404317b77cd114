package app.renlevo.android.model

// What the player's cover image is based on.
sealed interface CoverArt {
    /**
     * Uses the album's artwork, while UrlCoverArt carries its own image url.
     */
    data object AlbumArt : CoverArt
    data class UrlCoverArt(val url: String) : CoverArt
}
