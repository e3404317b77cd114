/*
 * Wraps queueLast with a fixed player and toast host so it can serve as a (List<Track>) -> Unit
 * callback. Each call passes the list on unchanged.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import app.renlevo.desktop.player.DesktopPlayer
import app.renlevo.desktop.scenes.ToastHostState

internal class LastQueueAdapter(
    private val playerController: DesktopPlayer,
    private val notifier: ToastHostState,
) : (List<Track>) -> Unit {
    fun queueLastTracks(list: List<Track>) {
        queueLast(playerController, notifier, list)
    }

    override fun invoke(list: List<Track>) {
        queueLastTracks(list)
    }
}
