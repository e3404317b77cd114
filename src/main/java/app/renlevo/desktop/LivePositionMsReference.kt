/*
 * Exposes the player controller's live position in milliseconds as a no-argument function, so each
 * invoke reads it anew.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.PlayerController

internal class LivePositionMsReference(@JvmField val receiver: PlayerController) : () -> Long {
  fun readLivePositionMs(): Long = receiver.livePositionMs()

  override fun invoke(): Long = readLivePositionMs()
}
