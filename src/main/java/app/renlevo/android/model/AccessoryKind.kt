package app.renlevo.android.model

/**
 * Every accessory field the reservation policy can touch. The badge has two
 * width-variants (full vs compact); "kept" is always shown.
 */
enum class AccessoryKind {
    /**
     * BADGE_FULL and BADGE_COMPACT share one badge setting, so they are never both shown.
     */
    FAVORITE, RATING, PLAY_COUNT, BADGE_FULL, BADGE_COMPACT, DOWNLOAD, KEPT,
}
