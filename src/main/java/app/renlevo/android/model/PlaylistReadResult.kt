package app.renlevo.android.model

/**
 * Decides how to remove an id from a flag playlist's track ids.
 *
 * Returns [AlreadyGone] when the id is no longer in the list.
 * Returns [PositionsUnknown] when [PlaylistListUtils.isExpectedPosition] rejects the list size.
 * Otherwise returns [Remove] with the positions of the id in the list.
 */
sealed interface PlaylistReadResult {
    /**
     * Holds the positions of the id in the list, as returned by indicesOf.
     */
    data class Remove(val indices: List<Int>) : PlaylistReadResult
    data object AlreadyGone : PlaylistReadResult
    data object PositionsUnknown : PlaylistReadResult
    companion object {
        fun create(
            id: String,
            ids: List<String>,
            expectedCount: Int?,
            limit: Int,
        ): PlaylistReadResult = when {
            // Checked before the size test, so a missing id is AlreadyGone even when the size is
            // unexpected.
            id !in ids -> AlreadyGone
            // Positions are not trusted when the list size fails the check.
            !PlaylistListUtils.isExpectedPosition(expectedCount, ids.size, limit) -> PositionsUnknown
            else -> Remove(PlaylistListUtils.indicesOf(id, ids))
        }
    }
}
