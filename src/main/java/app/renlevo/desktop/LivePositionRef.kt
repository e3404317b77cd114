/*
 * Exposes the player's live position in milliseconds as a () -> Long callback, read anew on every
 * call.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.DesktopPlayer

private class LivePositionRef(private val player: DesktopPlayer) : () -> Long {
    fun readLivePositionMs(): Long = player.livePositionMs()

    override fun invoke(): Long = readLivePositionMs()
}
