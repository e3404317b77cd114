package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

/** The downloaded songs, searchable by title, artist and album while the library can't be reached. */
class OfflineTrackIndex(private val tracks: List<Track>) {
    private val texts = tracks.map { listOfNotNull(it.title, it.artist, it.album).joinToString("\n").lowercase() }

    /** The songs whose title, artist or album holds every word of [query]. */
    fun search(query: String): OfflineSearchResult {
        val words = query.lowercase().split(' ').filter { it.isNotBlank() }
        return OfflineSearchResult(this, tracks.indices.filter { i -> words.all { it in texts[i] } }.map { tracks[it] })
    }
}

/** What a search of [index] found. */
class OfflineSearchResult(val index: OfflineTrackIndex, val tracks: List<Track>)

/** The found songs, while [result] is a search of the current [index]; none before the first search. */
fun offlineSearchTracks(result: OfflineSearchResult?, index: OfflineTrackIndex): List<Track>? =
    result?.takeIf { it.index === index }?.tracks
