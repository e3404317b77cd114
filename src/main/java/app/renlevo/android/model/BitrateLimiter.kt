package app.renlevo.android.model

/**
 * Maps the bitrate-limiting setting to a bitrate: limit enabled -> 1200; disabled -> null (no limit).
 */
object BitrateLimiter {
    /**
     * A fixed value; the setting only switches it on or off.
     */
    private const val BITRATE_LIMIT = 1200

    fun getBitrateLimit(limited: Boolean): Int? = if (limited) BITRATE_LIMIT else null
}
