/*
 * Forwards a chosen track to the app state's request to play from the playlist, acting as a
 * (Track) -> Unit callback.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track

private class PlayFromPlaylistRef(private val appController: AppState) : (Track) -> Unit {
    fun requestPlay(track: Track) {
        appController.requestPlayFromPlaylist(track)
    }

    override fun invoke(p1: Track) {
        requestPlay(p1)
    }
}
