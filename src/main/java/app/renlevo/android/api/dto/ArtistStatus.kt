package app.renlevo.android.api.dto

/** A similar artist, either in the library (with an id) or only known by name. */
sealed interface ArtistStatus {
    data class InLibrary(val artist: ArtistDto) : ArtistStatus
    data class NotPresent(val name: String, val imageUrl: String?) : ArtistStatus

    companion object {
        /** Entries with neither an id nor a name give null. */
        fun from(dto: SimilarArtistDto): ArtistStatus? = when {
            !dto.id.isNullOrBlank() -> InLibrary(
                ArtistDto(id = dto.id, name = dto.name, albumCount = dto.albumCount, coverArt = dto.coverArt,
                    starred = dto.starred, musicBrainzId = dto.musicBrainzId)
            )
            dto.name.isNotBlank() -> NotPresent(dto.name, dto.artistImageUrl?.takeIf { it.isNotBlank() })
            else -> null
        }
    }
}
