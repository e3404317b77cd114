package app.renlevo.android.model

// Picks which id or url to load for artwork. Priority: cover id > cover
// url > station logo id > station logo url.
sealed interface ArtworkSource {
    /**
     * isStationLogo records whether the id came from the station logo fields instead of cover art.
     */
    data class Cover(val id: String, val isStationLogo: Boolean) : ArtworkSource
    data class Url(val url: String, val isStationLogo: Boolean) : ArtworkSource
    data object None : ArtworkSource

    companion object {
        fun create(
            coverArtId: String?,
            coverArtUrl: String?,
            stationLogoId: String?,
            stationLogoUrl: String?,
        ): ArtworkSource {
            // Empty strings count as absent, so an empty cover id falls through to the next
            // source.
            if (!coverArtId.isNullOrEmpty()) return Cover(coverArtId, false)
            if (!coverArtUrl.isNullOrEmpty()) return Url(coverArtUrl, false)
            if (!stationLogoId.isNullOrEmpty()) return Cover(stationLogoId, true)
            if (!stationLogoUrl.isNullOrEmpty()) return Url(stationLogoUrl, true)
            return None
        }
    }
}
