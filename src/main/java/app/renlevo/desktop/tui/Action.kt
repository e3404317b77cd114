package app.renlevo.desktop.tui

import app.renlevo.android.model.Album
import app.renlevo.android.model.Artist
import app.renlevo.android.model.Genre
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.RadioStation
import app.renlevo.android.model.Track

/** What "open" means for the row at / of a music scene. */
sealed interface Action {

    /** Nothing to open. */
    data object None : Action

    /** Open an album. */
    data class OfAlbum(val album: Album) : Action

    /** Open an artist. */
    data class OfArtist(val artist: Artist) : Action

    /** Open a genre. */
    data class OfGenre(val genre: Genre) : Action

    /** Open a playlist. */
    data class OfPlaylist(val playlist: Playlist) : Action

    /** Jump to the queue entry at [index], holding [track]. */
    data class OfQueueEntry(val index: Int, val track: Track) : Action

    /** Open a video shelf. */
    data class OfShelf(val shelf: HomeCategory) : Action

    /** Play a station. */
    data class OfStation(val station: RadioStation) : Action

    /** Switch the active palette. */
    data class OfTheme(val palette: TuiPalette) : Action

    /** Open a track — queue [tracks] and start at [index]. */
    data class OfTrack(val tracks: List<Track>, val index: Int) : Action

    /** Switch to a new menu / tab. */
    data class OfView(val view: Destination) : Action

    /** Relaunch the setup wizard. */
    data object RunSetup : Action

    /** Toggle a [setting]. */
    data class Toggle(val setting: InfoField) : Action
}
