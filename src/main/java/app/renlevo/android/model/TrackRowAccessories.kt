package app.renlevo.android.model

/**
 * Inline row accessories are opt-in: every toggle defaults to hidden, so a plain
 * track list renders no extra inline fields.
 */
data class TrackRowAccessories(
    /** Show the favorite (heart) indicator inline. Default false. */
    val favorite: Boolean = false,
    /** Show the star-rating display inline. Default false. */
    val rating: Boolean = false,
    /** Show the numeric play count inline. Default false. */
    val playCount: Boolean = false,
    /** Badge style: none / compact / full. Default none. */
    val badge: BadgeStyle = BadgeStyle.NONE,
    /** Show the offline/download indicator inline. Default false. */
    val download: Boolean = false,
) {
    enum class BadgeStyle { NONE, COMPACT, FULL }

    /** The effective (rendered) visibility of a single [kind]. */
    fun isShown(kind: AccessoryKind): Boolean = when (kind) {
        AccessoryKind.FAVORITE -> favorite
        AccessoryKind.RATING -> rating
        AccessoryKind.PLAY_COUNT -> playCount
        // Both badge kinds read the one badge field, so at most one is shown, and NONE shows
        // neither.
        AccessoryKind.BADGE_FULL -> badge == BadgeStyle.FULL
        AccessoryKind.BADGE_COMPACT -> badge == BadgeStyle.COMPACT
        AccessoryKind.DOWNLOAD -> download
        // KEPT ignores every toggle, so it adds to the width of every variant, the minimal one
        // included.
        AccessoryKind.KEPT -> true // always shown
    }
}
