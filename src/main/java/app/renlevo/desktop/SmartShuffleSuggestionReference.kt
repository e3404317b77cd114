/*
 * Adapts the playback state's smart-shuffle check to a (Track) -> Boolean predicate, so invoke
 * returns exactly what isSmartShuffleSuggested reports for the given track.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import app.renlevo.desktop.player.DesktopPlaybackState

internal class SmartShuffleSuggestionReference(@JvmField val receiver: DesktopPlaybackState) :
  (Track) -> Boolean {
  fun isSmartShuffle(track: Track): Boolean = receiver.isSmartShuffleSuggested(track)

  override fun invoke(track: Track): Boolean = isSmartShuffle(track)
}
