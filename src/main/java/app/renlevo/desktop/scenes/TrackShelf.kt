/*
 * Pairs a track list with a title and a separate list of tracks.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

class TrackShelf(val list: TrackList, private val title: String, val tracks: List<Track>)
