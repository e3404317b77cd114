package app.renlevo.android.model

// What the player's cover image is based on.
sealed interface CoverArt {
    /**
     * Uses the album's artwork, while SongCover carries its own image url.
     */
    data object AlbumCover : CoverArt
    data class SongCover(val url: String) : CoverArt
}
