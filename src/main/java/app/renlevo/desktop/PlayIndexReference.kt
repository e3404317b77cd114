/*
 * Adapts the player controller's playIndex to an (Int) -> Unit function, passing the index through
 * unchanged.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.PlayerController

private class PlayIndexReference(@JvmField val receiver: PlayerController) : (Int) -> Unit {
  fun playAt(index: Int) {
    receiver.playIndex(index)
  }

  override fun invoke(index: Int) = playAt(index)
}
