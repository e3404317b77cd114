/*
 * Adapts the view model's requestPlayFromPlaylist to a (Track) -> Unit function; invoke and
 * requestPlay both pass the track straight on.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track

internal class PlaylistTrackPlayReference(@JvmField val receiver: DesktopViewModel) : (Track) -> Unit {
  fun requestPlay(track: Track) {
    receiver.requestPlayFromPlaylist(track)
  }

  override fun invoke(track: Track) = requestPlay(track)
}
