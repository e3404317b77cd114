/*
 * Forwards a track to requestPlayFromPlaylist with no logic of its own.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track

private fun AppController.openPlaylistImpl(track: Track) {
    requestPlayFromPlaylist(track)
}
