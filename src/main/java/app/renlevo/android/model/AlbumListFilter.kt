package app.renlevo.android.model

/**
 * Album-list filter predicate (minimum rating, release type and play status); albums are
 * filtered with [matches].
 */
data class AlbumListFilter(
    val minimumRating: Int = 0,
    val releaseType: String? = null,
    /** Play-status filter. Default [PlayStatus.ALL]. */
    val playStatus: PlayStatus = PlayStatus.ALL,
) {
    init {
        // -1 selects unrated albums, 0 disables the rating filter, and 1..5 is a minimum.
        require(minimumRating in -1..5) { "Use AlbumListFilter.of to clamp" }
    }

    val isUnrated: Boolean get() = minimumRating == -1

    val isActive: Boolean get() = minimumRating != 0 || releaseType != null || playStatus != PlayStatus.ALL

    fun matches(album: Album): Boolean {
        when (playStatus) {
            PlayStatus.ALL -> Unit
            // A missing play count counts as zero plays.
            PlayStatus.PLAYED -> if ((album.playCount ?: 0) <= 0) return false
            PlayStatus.NOT_PLAYED -> if ((album.playCount ?: 0) > 0) return false
        }
        // A missing rating or a rating of 0 both count as unrated.
        if (isUnrated) { if ((album.userRating ?: 0) > 0) return false }
        if (minimumRating > 0) { if ((album.userRating ?: 0) < minimumRating) return false }
        // Matches when the album is tagged with the type directly or its normalized types contain it.
        releaseType?.lowercase()?.let { wanted ->
            val types = album.releaseTypes.map { it.trim().lowercase() }.filter { it.isNotEmpty() }
            // A raw tag match is tried first; otherwise the trimmed, non-blank types go through
            // ReleaseTypes.filterTypes.
            val tagged = album.releaseTypes.any { it.lowercase() == wanted }
            if (tagged) return@let
            if (ReleaseTypes.filterTypes(types).contains(wanted)) return@let
            return false
        }
        return true
    }

    enum class PlayStatus(val raw: String) {
        ALL("all"),
        PLAYED("played"),
        NOT_PLAYED("notPlayed"),
        ;
        companion object {
            /**
             * A null or unrecognised raw value falls back to ALL.
             */
            fun fromRaw(raw: String?): PlayStatus =
                entries.firstOrNull { it.raw == raw } ?: ALL
        }
    }

    companion object {
        val DEFAULT = AlbumListFilter()
        val releaseTypes = listOf("album", "ep", "single", "live", "compilation", "soundtrack")

        /** Builds a filter, clamping the rating to -1..5 and treating an empty release type as none. */
        fun of(minimumRating: Int, releaseType: String?, playStatus: String?): AlbumListFilter =
            AlbumListFilter(
                minimumRating.coerceIn(-1, 5),
                releaseType?.takeIf { it.isNotEmpty() },
                PlayStatus.fromRaw(playStatus),
            )
    }
}
