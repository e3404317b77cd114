package app.renlevo.android.model

/** Playable-track, trim and range rules for playlists. */
object PlaylistRules {

    /**
     * Inclusive on both ends: clampToRange(1) is 2 and clampToRange(25) is 20, so clampWithPadding
     * only returns 4 through 22.
     */
    val tracksRange: IntRange = 2..20

    /** A track can be added to a playlist only if it is
     * enabled, has a source, and is not a station id. */
    fun isPlayableTrack(id: String, hasSource: Boolean, enabled: Boolean): Boolean =
        hasSource && enabled && !id.startsWith("radio:")

    /** Trims `name`; blank ⇒ `fallback`. */
    fun trimmedOr(name: String, fallback: String): String {
        val trimmed = name.trim()
        // A whitespace-only name gives fallback, which is returned as passed, without trimming.
        return trimmed.ifEmpty { fallback }
    }

    /** Clamps `value` into [tracksRange]. */
    fun clampToRange(value: Int): Int = value.coerceIn(tracksRange)

    /** `clampToRange(value) + 2`. */
    fun clampWithPadding(value: Int): Int = clampToRange(value) + 2

    /** Excludes the track whose id equals `excludedId`,
     * preserving order. */
    fun excludingId(playable: List<Track>, excludedId: String): List<Track> =
        playable.filter { it.id != excludedId }
}
