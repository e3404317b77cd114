/*
 * Turns the view model's requestPlayFromPlaylist into a (Track) -> Unit function object that fits
 * anywhere a track callback is expected.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track

private class RequestPlayFromPlaylistReference(@JvmField val receiver: DesktopViewModel) :
  (Track) -> Unit {
  fun invokeRequestPlay(track: Track) {
    receiver.requestPlayFromPlaylist(track)
  }

  override fun invoke(track: Track) {
    invokeRequestPlay(track)
  }
}
