package app.renlevo.android.model

import kotlin.math.min
import kotlinx.serialization.Serializable

@Serializable
data class LocalSavedQueue(
    val tracks: List<Track> = emptyList(),
    val index: Int = 0,
    val positionMs: Long = 0L,
    val currentTrackId: String? = null,
    val savedAtMillis: Long = 0L,
    val repeatMode: RepeatMode = RepeatMode.OFF,
) {
    val lastTrackId: String? get() = tracks.lastOrNull()?.id

    /**
     * Clamps index/position to the saved track list. The position is reset to 0 when the
     * track at the clamped index is not the saved [currentTrackId].
     */
    fun resumable(): LocalSavedQueue {
        // An empty list also drops repeatMode and savedAtMillis.
        if (tracks.isEmpty()) return LocalSavedQueue()
        val safeIndex = index.coerceIn(0, tracks.size - 1)
        // A null currentTrackId skips the check, so the saved position is kept.
        val position = if (currentTrackId != null && tracks[safeIndex].id != currentTrackId) 0L else positionMs.coerceAtLeast(0L)
        return copy(index = safeIndex, positionMs = position)
    }

    /**
     * Drops live-stream tracks from the saved list. Returns `this` unchanged (same instance)
     * when nothing is stripped, and an empty queue when nothing is left.
     * Index/position are remapped onto the surviving current track when possible, and
     * reset to 0/0 otherwise.
     */
    fun withoutLiveStreams(): LocalSavedQueue {
        val stripped = tracks.filterNot { isRadioTrack(it) }
        if (stripped.size == tracks.size) return this
        if (stripped.isEmpty()) return LocalSavedQueue()
        val originalCurrentId = tracks.getOrNull(index)?.id
        val newIndex = stripped.indexOfFirst { it.id == originalCurrentId }.let { if (it >= 0) it else 0 }
        // Keeps the position only if the current track survived. If it was stripped, indexOfFirst
        // gives -1, so the index falls back to 0 and playback restarts from 0.
        val newPosition = if (newIndex == stripped.indexOfFirst { it.id == originalCurrentId } && newIndex >= 0) positionMs else 0L
        return copy(tracks = stripped, index = newIndex, positionMs = newPosition)
    }

    companion object {
        const val MAX_TRACKS = 500

        fun createWindow(
            tracks: List<Track>,
            index: Int,
            positionMs: Long,
            maxTracks: Int = MAX_TRACKS,
            savedAtMillis: Long = System.currentTimeMillis(),
            repeatMode: RepeatMode = RepeatMode.OFF,
        ): LocalSavedQueue {
            if (tracks.isEmpty()) return LocalSavedQueue()
            val sourceIndex = index.coerceIn(0, tracks.size - 1)
            // Longer lists are saved starting at the current track
            val start = if (tracks.size > maxTracks) sourceIndex else 0
            // For example, with 800 tracks, index 600 and max 500, start is 600 and end is 800.
            // That saves 200 tracks with index 0, and the tracks before the current one are lost.
            val end = min(tracks.size, start + maxTracks)
            return LocalSavedQueue(
                tracks = tracks.subList(start, end),
                index = sourceIndex - start,
                positionMs = positionMs.coerceAtLeast(0L),
                currentTrackId = tracks[sourceIndex].id,
                savedAtMillis = savedAtMillis,
                repeatMode = repeatMode,
            )
        }
    }
}
