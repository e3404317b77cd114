package app.renlevo.android.model

/** Saved-queue album helpers: common-album detection, stale resume lookup, and shelf reordering. */
object SavedQueueAlbums {
    /** Shared album id when every track belongs to the same album. */
    fun commonAlbumId(queue: LocalSavedQueue): String? {
        // An empty queue or a null first album id gives null.
        val first = queue.tracks.firstOrNull()?.albumId ?: return null
        // A blank id never counts as a shared album.
        return first.takeIf { id -> id.isNotBlank() && queue.tracks.all { it.albumId == id } }
    }

    /** Common album id of the resumable part of a saved queue, if [PlaybackEndPolicy.isStale] accepts it. */
    fun albumForResume(
        queue: LocalSavedQueue,
        playing: Boolean,
        endedWithStop: PlaybackEndPolicy.EndedWithStop?,
    ): String? {
        // Album and staleness are judged on the filtered queue, not the whole saved queue.
        val saved = queue.withoutLiveStreams().resumable()
        if (saved.tracks.isEmpty()) return null
        return if (PlaybackEndPolicy.isStale(playing, endedWithStop, saved.lastTrackId, saved.savedAtMillis)) {
            commonAlbumId(saved)
        } else {
            null
        }
    }

    /** Moves the item matching [albumId] to the front, or prepends [fallback] if it matches. */
    fun <T> moveToFront(
        list: List<T>,
        albumId: String?,
        key: (T) -> String,
        fallback: T?,
    ): List<T> {
        if (albumId == null) return list
        val existing = list.indexOfFirst { key(it) == albumId }
        return when {
            // Only the first match moves, and the others keep their order.
            existing >= 0 -> list.toMutableList().apply { add(0, removeAt(existing)) }
            // The fallback is added only when no item matches, so it is never duplicated.
            fallback != null && key(fallback) == albumId -> listOf(fallback) + list
            else -> list
        }
    }
}
