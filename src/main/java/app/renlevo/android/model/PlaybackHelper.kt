package app.renlevo.android.model

object PlaybackHelper {
    /** The first of [trackIds] (newest first) that is one of [candidates]. */
    fun firstMatchingTrackId(trackIds: List<String?>, candidates: Collection<String>): String? =
        trackIds.firstOrNull { it != null && it in candidates }
}
