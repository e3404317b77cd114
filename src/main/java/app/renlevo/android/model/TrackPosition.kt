package app.renlevo.android.model

/**
 * The neutral `N of M` position label. Pure: a position exists only for a sequence of
 * more than one track, and the label is only extended for an album sequence.
 */
object TrackPosition {
    sealed interface Position {
        data class Queue(override val index: Int, override val total: Int) : Position
        data class Album(override val index: Int, override val total: Int) : Position
        val index: Int
        val total: Int
    }

    /**
     * The sequence position of track [index] within [list], or null when it is not a
     * real sequence (single track / out of range).
     */
    fun positionOf(list: List<Track>, index: Int): Position? {
        // An empty or single-track list is not a sequence, so no label is ever extended for it.
        if (list.size <= 1) return null
        if (index < 0 || index >= list.size) return null
        // Converts to 1-based: index 0 in a 3-track list gives 1 of 3.
        val i = index + 1
        val n = list.size
        return if (isAlbumSequence(list)) Position.Album(i, n) else Position.Queue(i, n)
    }

    /** Same albumId everywhere and trackNumbers are exactly 1..count in order. */
    private fun isAlbumSequence(list: List<Track>): Boolean {
        val albumId = list.firstOrNull()?.albumId
        // A null or empty albumId never counts as an album, even when every track shares it.
        if (albumId.isNullOrEmpty()) return false
        if (list.any { it.albumId != albumId }) return false
        val numbers = list.map { it.trackNumber }
        if (numbers.any { it == null }) return false
        val expected = (1..list.size).toList()
        // The null check above keeps !! from throwing; order matters, so numbers [2, 1] are not an
        // album.
        return numbers.map { it!! } == expected
    }

    /**
     * Compose the neutral position label for the display text [label]. `Queue` keeps
     * the label unchanged; `Album` appends ` · i of N`. An empty [label] is preserved
     * as-is (no stray ` · i of N`). Null [label] yields null.
     */
    fun withPositionLabel(label: String?, list: List<Track>, index: Int): String? {
        label ?: return null
        // Returning before the position lookup keeps an empty label from gaining a bare " · i of
        // N".
        if (label.isEmpty()) return ""
        val pos = positionOf(list, index) ?: return label
        return when (pos) {
            is Position.Queue -> label
            is Position.Album -> "$label · ${pos.index} of ${pos.total}"
        }
    }
}
