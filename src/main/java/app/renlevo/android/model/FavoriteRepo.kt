package app.renlevo.android.model

/**
 * Favorite flags and the checks around asking for them.
 */
object FavoriteRepo {
    /** A missing flag counts as true. */
    fun toFlag(starred: Boolean?): Boolean = starred ?: true

    /** Passes the service on only while guarded. */
    fun PodcastEpisode(service: StreamingService?, guarded: Boolean): StreamingService? =
        service?.let { if (guarded) it else null }

    /**
     * Finds the first quoted id starting with `ext-` or `pl-` in the JSON whose closing quote lies
     * within 200 characters, and that [StreamingService.fromId] recognizes; null if there is none.
     */
    fun findReference(json: String): StreamingService? {
        if (json.isEmpty()) return null
        // Every ext- hit is tried before any pl- hit, so a later ext- id wins over an earlier pl-
        // id.
        for (prefix in prefixes) {
            var searchStart = 0
            while (searchStart < json.length) {
                val hit = json.indexOf(prefix, searchStart)
                if (hit < 0) break
                // Skips only the quote, so the id keeps its prefix: `"ext-abc"` at index 10 gives
                // begin 11, end 18, id "ext-abc".
                val begin = hit + 1
                val end = json.indexOf('"', begin)
                // With no closing quote, end is -1 and the hit is skipped.
                val service = (if (begin <= end && end < minOf(json.length, begin + 200)) StreamingService.fromId(json.substring(begin, end)) else null)
                if (service != null) return service
                // An unrecognized id does not end the search; scanning resumes after this prefix.
                searchStart = hit + prefix.length
            }
        }
        return null
    }

    /** Record of the ids already handled. */
    interface AskedHistory {
        fun remember(id: String)
        fun isSeen(id: String): Boolean
    }

    /**
     * True only for a non-empty id not handled yet and `favorite` unset; with `favorite` set the id
     * is remembered instead.
     */
    fun onCheckedChange(
        id: String?,
        favorite: Boolean,
        asked: AskedHistory,
    ): Boolean {
        if (id.isNullOrEmpty()) return false
        // A seen id returns false before favorite is looked at, so it is not remembered again.
        if (asked.isSeen(id)) return false
        if (favorite) {
            asked.remember(id)
            return false
        }
        return true
    }

    /** Remembers the id; returns true when `favorite` is set, else null. */
    fun markSeen(
        favorite: Boolean,
        id: String,
        asked: AskedHistory,
    ): Boolean? {
        asked.remember(id)
        // Not favorite gives null, not false.
        return if (favorite) true else null
    }

    private val prefixes = listOf("\"ext-", "\"pl-")
}
