package app.renlevo.android.model

object MediaIds {
    const val FULL_TRACK_LIMIT = 100
    private const val MIN_FULL_TRACK_LIMIT = 20

    /**
     * Null or under 20 falls back to 100, not 20: 10 gives 100, 50 stays 50.
     */
    fun normalizeLimit(limit: Int?): Int =
        limit?.takeIf { it >= MIN_FULL_TRACK_LIMIT } ?: FULL_TRACK_LIMIT

    // "mf-" and "dc-" ids also get a matching album id when one is known.
    fun buildTrackIds(id: String?, albumId: String?): List<String> {
        if (id.isNullOrEmpty()) return emptyList()
        val shouldAttachAlbum =
            (id.startsWith("mf-") || id.startsWith("dc-")) && !albumId.isNullOrEmpty()
        return if (shouldAttachAlbum) listOf(id, "al-$albumId") else listOf(id)
    }
}
