package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

/** The songs a row's actions apply to: the selection when the row is part of it, else the row's song alone. */
object TrackQueueBuilder {
    fun build(selection: SongListSelectionState<String>, track: Track, tracks: List<Track>): List<Track> =
        selectedTracksFor(selection, track, tracks).ifEmpty { listOf(track) }
}
