/*
 * Exposes the controller's catch-up tracks as a suspending no-argument function value.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track

/** Returns the host's catch-up tracks. */
internal class CatchUpTracksFetch(
    private val controller: AppController,
) : suspend () -> List<Track> {
    override suspend fun invoke(): List<Track> = controller.catchUpTracks()
    /**
     * Calls invoke, so both entry points return the same result.
     */
    suspend fun runSuspend(): List<Track> = invoke()
}
