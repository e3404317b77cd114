package app.renlevo.desktop.scenes

import app.renlevo.android.model.SelectionMode
import app.renlevo.android.model.Track

/** The songs a row's actions apply to: the selection when the row is part of it, else the row's song alone. */
object TrackQueueBuilder {
    fun build(selection: SongListSelectionState<String>, track: Track, tracks: List<Track>): List<Track> =
        selectedTracksFor(selection, track, tracks).ifEmpty { listOf(track) }

    /** The same songs, under the name the grid's song items ([TrackGridItemThird]) call. */
    fun buildQueue(selection: SongListSelectionState<String>, track: Track, tracks: List<Track>): List<Track> = build(selection, track, tracks)

    /** A Ctrl or Shift click on [track]'s row: toggles it or extends the selection over [tracks]' order. */
    fun enqueue(selection: SongListSelectionState<String>, mode: SelectionMode, track: Track, tracks: List<Track>) =
        toggleTrackSelection(selection, mode, track, tracks)
}
