/*
 * Chooses a track index and position to resume from, or null when none applies. A saved snapshot
 * is matched first via TrackIndexResolver, and otherwise the fallback id's index is used at 0 ms.
 */
package app.renlevo.android.model

object ResumePositionResolver {
    data class Snapshot(val trackIndex: Int, val trackId: String?, val positionMs: Long)

    fun resolveResumePosition(
        tracks: List<String>,
        snapshot: Snapshot?,
        fallbackTrackId: String?,
        enabled: Boolean,
    ): AlbumResumeStart? {
        if (!enabled) return null
        if (tracks.isEmpty()) return null

        val resume =
            snapshot
                ?.let { saved ->
                    TrackIndexResolver
                        .findIndex(tracks, saved.trackIndex, saved.trackId)
                        ?.let { index -> AlbumResumeStart(index, saved.positionMs) }
                } ?: fallbackTrackId
                ?.let { trackId ->
                    tracks.indexOf(trackId).takeIf { index -> index >= 0 }?.let { index ->
                        AlbumResumeStart(index, 0L)
                    }
                } ?: return null

        /**
         * A match on the last track returns null.
         */
        if (resume.index == tracks.lastIndex) return null
        /**
         * Index 0 at 4000 ms returns null, while at 6000 ms it resumes.
         */
        if (resume.index == 0 && resume.positionMs <= 5000L) return null
        return resume
    }
}
