/*
 * Waits 400 milliseconds when invoked, then marks the playlists destination visible.
 */
package app.renlevo.desktop

import kotlinx.coroutines.delay

class DelayedReveal(private val app: AppController) {
    suspend operator fun invoke(dest: String) {
        delay(400)
        app.setDestinationVisible(NavDestination.PLAYLISTS, true)
    }
}
