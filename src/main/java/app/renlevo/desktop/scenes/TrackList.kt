package app.renlevo.desktop.scenes

import app.renlevo.android.model.SearchIndex
import app.renlevo.android.model.Track

// Tracks paired with a search index over title, artist and album, built lazily on first use.
class TrackList(val rows: List<Track>) {
  val index: SearchIndex<Track> by lazy(::createIndex)

  private fun createIndex(): SearchIndex<Track> {
    // A null artist or album is indexed as empty text, so title still matches.
    return SearchIndex(rows, { it.title }, { it.artist.orEmpty() }, { it.album.orEmpty() })
  }
}

/** The list a shelf is built from, under the name `TrackShelfFetch` gives it. */
typealias StreamHealth = TrackList
