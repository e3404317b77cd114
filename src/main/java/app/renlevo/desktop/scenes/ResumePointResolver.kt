package app.renlevo.desktop.scenes

import app.renlevo.android.model.IndexFinder
import app.renlevo.android.model.ResumePositionResolver
import app.renlevo.android.model.TrackIndexResolver
import app.renlevo.desktop.data.ResumePoint

/**
 * Pure resume-point resolution: the playback-toggle / subpage rules that decide
 * whether a remembered track or album position may be restored, and where
 * playback should start — with no Compose, engine, or storage dependency.
 */
object ResumePointResolver {

    // [trackIds] → findIndex maps the saved position onto the given list; null
    // keeps the range check on the saved track index.
    suspend fun resolveTrackPoint(
        rememberSongPosition: Boolean,
        restoreOff: Boolean,
        trackCount: Int,
        underSubpage: Boolean,
        trackIds: List<String>?,
        lastPage: suspend () -> ResumePoint?,
    ): ResumePoint? {
        // Toggles are checked first, so lastPage is never called when restore is off.
        if (restoreOff || !rememberSongPosition) return null
        val point = lastPage() ?: return null
        // Under a subpage the divider index is checked together with the track index.
        val sameSubpage = if (underSubpage) {
            // Under a subpage the divider index is passed along with the track index; otherwise a
            // saved divider index alone disqualifies the point.
            IndexFinder.isNullOrAbove(point.firstForeignIndex, point.trackIndex)
        } else {
            IndexFinder.isNull(point.firstForeignIndex)
        }
        if (!sameSubpage) return null
        if (trackIds != null) {
            // No matching track in the current list means no resume.
            val idx = TrackIndexResolver.findIndex(trackIds, point.trackIndex, point.trackId)
                ?: return null
            // Only the index changes, to where the saved track sits in the current list; all other
            // saved fields are kept.
            return point.copy(trackIndex = idx)
        }
        // No id list: the saved index must lie within the track range.
        return point.takeIf { it.trackIndex in 0 until trackCount }
    }

    // Resolves the album start point from the remembered entry and the last
    // single track id; when the entry can't be mapped onto the list, a fresh
    // album point at the resolved index is returned.
    suspend fun resolveAlbumPoint(
        albumId: String,
        rememberAlbumPosition: Boolean,
        restoreOff: Boolean,
        trackIds: List<String>,
        modeBook: suspend () -> ResumePoint?,
        lastSingle: suspend () -> String?,
    ): ResumePoint? {
        // Returning early on an empty list also keeps trackIds[resolved.index] below from indexing
        // an empty list.
        if (restoreOff || !rememberAlbumPosition || trackIds.isEmpty()) return null
        // An entry with a divider index set is treated as if nothing were remembered.
        val entry = modeBook()?.takeIf { IndexFinder.isNull(it.firstForeignIndex) }
        // A throwing lastSingle is treated as no single track id rather than failing the whole
        // resolve.
        val resolved = ResumePositionResolver.resolveResumePosition(
            trackIds,
            entry?.let {
                ResumePositionResolver.Snapshot(it.trackIndex, it.trackId, it.positionMs)
            },
            runCatching { lastSingle() }.getOrNull(),
            rememberAlbumPosition,
        ) ?: return null
        // entryIdx only tests whether the entry maps; the index used is always resolved.index.
        val entryIdx = entry?.let {
            TrackIndexResolver.findIndex(trackIds, it.trackIndex, it.trackId)
        }
        return if (entry != null && entryIdx != null) {
            // The remembered entry still maps onto the list: keep it at the resolved index.
            entry.copy(trackIndex = resolved.index)
        } else {
            // A fresh point starts at 0 ms with updatedAt 0; its trackId is read from the list, so
            // resolved.index must lie within trackIds.
            ResumePoint(
                albumId = albumId,
                contextType = "album",
                trackIndex = resolved.index,
                positionMs = 0L,
                totalTracks = trackIds.size,
                updatedAt = 0L,
                trackId = trackIds[resolved.index],
            )
        }
    }
}
