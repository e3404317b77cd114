package app.renlevo.desktop.scenes

import app.renlevo.android.model.SearchIndex
import app.renlevo.android.model.Track

/**
 * Ignore-case shelf for [trackList] matching [query], built from the list's [TrackList.index].
 */
internal fun buildTrackGroup(trackList: TrackList, query: String): TrackShelf {
    // Match positions index into trackList.tracks, so the index must stay in step with that list.
    val matches: List<Track> = trackList.index.matchingIndices(query, SearchIndex.ignoreCaseMatcher)
        .map { trackList.rows[it] }
    return TrackShelf(trackList, query, matches)
}

/** Tracks when [shelf] is a shelf built for the list [trackList] — else null. */
internal fun tracksFor(shelf: TrackShelf?, trackList: TrackList): List<Track>? =
    shelf?.takeIf { it.list === trackList }?.tracks
