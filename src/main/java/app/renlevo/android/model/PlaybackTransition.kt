package app.renlevo.android.model

/**
 * A transition from [start] to an optional [destination]; [stops] is clamped
 * through PlaylistRules.
 */
class PlaybackTransition(
    val start: Track,
    val destination: Track?,
    stops: Int,
    val startIsPlayingSong: Boolean = false,
) {
    /**
     * Equality and hashing use this clamped value, so two transitions built with different
     * out-of-range counts can compare equal.
     */
    val stops: Int = PlaylistRules.clampToRange(stops)
    fun hasDestination(): Boolean = destination != null
    /**
     * The unit separator keeps ids from running together; with no destination the key ends in the
     * separator.
     */
    fun routeKey(): String = "${start.id}\u001F${destination?.id ?: ""}"

    override fun equals(other: Any?) =
        other is PlaybackTransition && other.start == start && other.destination == destination &&
            other.stops == stops && other.startIsPlayingSong == startIsPlayingSong

    /**
     * The hash leaves out startIsPlayingSong, so transitions that differ only there share a hash.
     */
    override fun hashCode(): Int = routeKey().hashCode() * 31 + stops

    companion object {
        fun create(track: Track, stops: Int = 5) =
            PlaybackTransition(track, null, stops, false)

        fun createTransition(
            start: Track, destination: Track?, isBlocked: Boolean, stops: Int,
            hasStartIncompatibility: Boolean, hasDestIncompatibility: Boolean,
        ): PlaybackTransition? {
            // A missing destination returns null before any rule check runs.
            if (destination == null) return null
            if (!isValidTransition(PlaylistRules, start.id, destination.id, isBlocked,
                    hasStartIncompatibility, hasDestIncompatibility)) return null
            // The result starts at destination and ends at start.
            return PlaybackTransition(destination, start, stops, startIsPlayingSong = true)
        }
    }
}

/** What a song path starts from (Song Path to… and Song Path to Here), under the name its callers give it. */
typealias SongPathSeed = PlaybackTransition
