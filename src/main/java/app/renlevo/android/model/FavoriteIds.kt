package app.renlevo.android.model

/**
 * Immutable set of track ids the user has marked as favorite.
 *
 * [hasLoaded] is false until the ids have been loaded, so lookups before then fall back to a
 * caller-provided default.
 *
 * [pending] carries a per-track override (`true`/`false`, or no entry) that takes precedence over
 * [ids]. [isFavorite] resolves the override first, then [ids] once loaded, then the fallback.
 */
data class FavoriteIds(
    val ids: Set<String> = emptySet(),
    val hasLoaded: Boolean = false,
    val pending: Map<String, Boolean> = emptyMap(),
) {
    /** Returns the pending override for [id] if any, else whether [id] is in the set, falling back
     *  to [default] when not yet loaded. */
    fun isFavorite(id: String, default: Boolean): Boolean =
        pending[id] ?: if (hasLoaded) id in ids else default

    /**
     * fromLoadedIds starts with no pending overrides, so membership in ids alone decides each
     * lookup.
     */
    companion object {
        /**
         * Not loaded and with no pending overrides, so isFavorite returns the caller's default for
         * every id.
         */
        val Empty = FavoriteIds()

        /** Creates a loaded instance from an already-mapped id set. */
        fun fromLoadedIds(ids: Set<String>) = FavoriteIds(ids, hasLoaded = true)
    }
}
