package app.renlevo.android.model

// Drops the track with the given id; falls back to the full list if nothing would remain.
object TrackFilter {
    fun withoutTrackId(songs: List<Track>, trackId: String?): List<Track> {
        if (trackId == null) return songs
        val filtered = songs.filter { it.id != trackId }
        // Every track with that id is dropped, and an empty result returns songs unchanged.
        return filtered.ifEmpty { songs }
    }
}
